/*
 * A function object that returns null for whatever item it receives.
 */
package ir.valvonix.tv.ui

object MultiFilterDialogNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
