/*
 * Content-type function that returns null for every item.
 */
package ir.valvonix.tv.ui

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
