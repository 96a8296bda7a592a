/*
 * Maps a list index to the content type computed for the item there.
 */
package ir.valvonix.tv.ui

private class MobileCategoriesContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(this.items[index])
    }
}
