package ir.valvonix.tv.ui

/**
 * A key function that ignores its argument and always returns null.
 */
object MobileWatchlistNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
