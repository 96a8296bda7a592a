/*
 * Maps a grid index to the content type of the card at that position in items.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

private class GridScreenContentTypeLookup(
    private val contentType: (ContentCard) -> Any?,
    private val items: List<ContentCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
