package ir.valvonix.tv.ui

import kotlin.jvm.functions.Function1

/**
 * Maps a list index to the content type of items[index].
 */
class FilmPlaybackCardsContentTypeLambda<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
