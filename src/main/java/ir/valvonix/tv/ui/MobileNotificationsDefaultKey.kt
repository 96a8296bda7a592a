package ir.valvonix.tv.ui

/**
 * Ignores its argument and always returns null.
 */
object MobileNotificationsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
