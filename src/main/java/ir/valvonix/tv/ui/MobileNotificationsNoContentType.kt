/*
 * A function object that returns null for every item passed in.
 */
package ir.valvonix.tv.ui

object MobileNotificationsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
