/*
 * Turns a per-card contentType function into an index-based one by reading items[index]; an
 * out-of-range index throws.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

class MobileWideContentType(
    private val contentType: (ContentCard) -> Any?,
    private val items: List<ContentCard>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
