/*
 * Builds a click callback that resumes cards in the "continue" row and opens cards in any other
 * row by id.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow

internal fun ContentRowOpenAction(
    row: HomeRow,
    onContinue: (ContentCard) -> Unit,
    onOpen: (Long) -> Unit,
    card: ContentCard,
): () -> Unit {
    return {
        if (row.key == "continue") onContinue(card) else onOpen(card.id)
    }
}
