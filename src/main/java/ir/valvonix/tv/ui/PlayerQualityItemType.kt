package ir.valvonix.tv.ui

import ir.valvonix.tv.data.MediaQuality

/**
 * Looks up the content type of the quality item at an index.
 */
class PlayerQualityItemType(
    private val contentType: (MediaQuality) -> Any?,
    private val items: List<MediaQuality>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
