package ir.valvonix.tv.ui

import ir.valvonix.tv.data.MediaQuality

/**
 * Yields null for every quality item.
 */
object NullItemValue : (MediaQuality) -> Nothing? {
    /**
     * Ignores the item; the result is always null.
     */
    override fun invoke(item: MediaQuality): Nothing?  = null
}
