/*
 * Function object that accepts any value and always yields null.
 */
package ir.valvonix.tv.ui

object MobileHomeNullFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
