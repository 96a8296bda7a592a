/*
 * Content-type function that returns null for every item.
 */
package ir.valvonix.tv.ui

object FilmPlaybackCardsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
