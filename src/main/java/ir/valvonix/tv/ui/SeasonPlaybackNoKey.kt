package ir.valvonix.tv.ui

/**
 * Returns null for any input, so items get no explicit key.
 */
object SeasonPlaybackNoKey : (Any) -> Any? {

	override fun invoke(p1: Any): Any? = null
}
