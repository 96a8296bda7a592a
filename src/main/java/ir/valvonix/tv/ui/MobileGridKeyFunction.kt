/*
 * Turns a key function over card rows into a key lookup by row index.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

class MobileGridKeyFunction(
    private val key: (List<ContentCard>) -> Any,
    private val items: List<List<ContentCard>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
