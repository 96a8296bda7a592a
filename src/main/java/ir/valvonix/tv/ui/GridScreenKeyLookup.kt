/*
 * Maps a grid index to the key that key assigns the card there.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

private class GridScreenKeyLookup(
    private val key: (ContentCard) -> Any,
    private val items: List<ContentCard>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
