/*
 * Turns a content-type function over home rows into a lookup by row index.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.HomeRow

class MobileHomeContentTypeFunction(
    private val contentType: (HomeRow) -> Any?,
    private val items: List<HomeRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
