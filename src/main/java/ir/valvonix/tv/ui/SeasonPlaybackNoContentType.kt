package ir.valvonix.tv.ui

/**
 * Returns null for any input, so all items share one content type.
 */
object SeasonPlaybackNoContentType : (Any) -> Any? {

	override fun invoke(item: Any): Any? = null
}
