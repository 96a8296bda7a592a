package ir.valvonix.tv.ui

/**
 * Returns null for every input, whatever is passed in.
 */
object MobileWideNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
