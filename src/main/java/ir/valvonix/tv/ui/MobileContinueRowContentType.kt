/*
 * Maps a list index to the content type computed for that element.
 */
package ir.valvonix.tv.ui

class MobileContinueRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
