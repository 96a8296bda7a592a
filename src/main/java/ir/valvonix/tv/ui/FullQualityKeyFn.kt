package ir.valvonix.tv.ui

import ir.valvonix.tv.data.MediaQuality

/** کلید ردیف را از روی خودِ کیفیتِ همان اندیس می‌سازد. */
internal class FullQualityKeyFn(
    private val key: (MediaQuality) -> Any,
    private val items: List<MediaQuality>,
) : (Int) -> Any {
    /**
     * An index outside items throws. Lazy list keys must be unique for each row.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
