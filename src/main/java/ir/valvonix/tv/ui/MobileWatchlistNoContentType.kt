package ir.valvonix.tv.ui

/**
 * A content type function that ignores its argument and always returns null.
 */
object MobileWatchlistNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
