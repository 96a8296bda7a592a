/*
 * Turns a per-item content-type function into the index-based form that lazy lists take.
 */
package ir.valvonix.tv.ui

class FilmPlaybackCardsContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
