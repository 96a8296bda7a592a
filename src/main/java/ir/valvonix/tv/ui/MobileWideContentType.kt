package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

class MobileWideContentType(
    private val contentType: Function1<ContentCard, Any?>,
    private val items: List<ContentCard>
) : Function1<Int, Any?> {
    /**
     * Same index-to-card lookup for content type. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
