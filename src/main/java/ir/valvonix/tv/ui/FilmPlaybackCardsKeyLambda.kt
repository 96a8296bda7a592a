/*
 * Turns a per-item key function into an index-to-key lookup.
 */
package ir.valvonix.tv.ui

class FilmPlaybackCardsKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
