package ir.valvonix.tv.ui

/**
 * Returns null for any input, so items get no explicit key.
 */
object SeasonPlaybackNoKey : (Any) -> Any? {

	override fun invoke(item: Any): Any? = null
}
