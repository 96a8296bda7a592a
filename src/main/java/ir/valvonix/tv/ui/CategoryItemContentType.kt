/*
 * Maps a grid position to a content type by casting it to Int and passing the item at that index.
 */
package ir.valvonix.tv.ui

internal class CategoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any?{
    override fun invoke(position: Any?): Any?{
            val index = position as Int
            return contentType(items[index])
        }
}
