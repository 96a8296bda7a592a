package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

/**
 * Turns a per-card key function into the index form. Index must be within items.
 */
class MobileWideItemKey(
    private val key: Function1<ContentCard, Any?>,
    private val items: List<ContentCard>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val key = key
        val item = items[index]
        return key(item)
    }
}
