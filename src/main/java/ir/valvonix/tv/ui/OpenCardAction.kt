/*
 * Zero-argument action that calls open with the card's id when invoked.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

class OpenCardAction(
    private val open: (Long) -> Unit,
    private val card: ContentCard
) : () -> Unit {
    override fun invoke() {
        open(card.id)
    }
}
