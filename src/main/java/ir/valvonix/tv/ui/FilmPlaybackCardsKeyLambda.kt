package ir.valvonix.tv.ui

import kotlin.jvm.functions.Function1

/**
 * Maps a list index to the key of items[index].
 */
class FilmPlaybackCardsKeyLambda<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
