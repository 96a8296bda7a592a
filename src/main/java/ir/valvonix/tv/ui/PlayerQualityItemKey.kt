package ir.valvonix.tv.ui

import ir.valvonix.tv.data.MediaQuality

/**
 * Looks up the key of the quality item at an index.
 */
class PlayerQualityItemKey(
    private val key: (MediaQuality) -> Any?,
    private val items: List<MediaQuality>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
