/*
 * Turns a per-quality content-type function into an index lookup over items.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.MediaQuality

internal class QualityOnlyTypeFn(
    private val contentType: (MediaQuality) -> Any?,
    private val items: List<MediaQuality>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
