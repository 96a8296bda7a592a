/*
 * Turns a content-type function over card rows into a lookup by row index, applying it to
 * items[index].
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

class MobileGridContentTypeFunction(
    private val contentType: (List<ContentCard>) -> Any?,
    private val items: List<List<ContentCard>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
