/*
 * Binds one card to open, so a call with no arguments opens that card's id.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class MobileWideOpenCardAction(
    private val open: (Long) -> Unit,
    private val card: ContentCard
) : () -> Unit {
    override fun invoke() {
        open(card.id)
    }
}
