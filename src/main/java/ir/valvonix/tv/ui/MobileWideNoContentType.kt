/*
 * Returns null for any argument; the Nothing? return type allows only null.
 */
package ir.valvonix.tv.ui

object MobileWideNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
