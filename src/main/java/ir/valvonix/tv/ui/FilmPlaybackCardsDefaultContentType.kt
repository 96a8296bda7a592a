package ir.valvonix.tv.ui

import kotlin.jvm.functions.Function1

/**
 * Returns null for every item, so all items share one content type.
 */
object FilmPlaybackCardsDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
