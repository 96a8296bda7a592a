/*
 * Maps a list index to the key computed for that element.
 */
package ir.valvonix.tv.ui

class MobileContinueRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
