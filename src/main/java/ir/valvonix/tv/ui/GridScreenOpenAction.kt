/*
 * A no-argument click handler that passes the captured card's id to onOpen.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class GridScreenOpenAction(
    private val onOpen: (Long) -> Unit,
    private val card: ContentCard,
) : () -> Unit {
    override fun invoke() {
        onOpen(card.id)
    }
}
