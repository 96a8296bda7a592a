/*
 * Turns a per-card key function into an index-based one through items[index]; an out-of-range
 * index throws.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

class MobileWideItemKey(
    private val key: (ContentCard) -> Any?,
    private val items: List<ContentCard>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
