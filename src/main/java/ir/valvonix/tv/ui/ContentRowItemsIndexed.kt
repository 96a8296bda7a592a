/*
 * Builds the per-index content lambda for one lazy row of poster cards. Each call reads the card
 * at that index, so the index must lie within items. The modifier attaches the row's requester to
 * index 0 only and adds focus properties linking to the previous and next rows. The click and
 * focus handlers are remembered objects, rebuilt only when their keys change.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow

internal fun contentRowItemsIndexed(
    items: List<ContentCard>,
    firstItemRequester: FocusRequester,
    previousRowRequester: FocusRequester,
    nextRowRequester: FocusRequester,
    row: HomeRow,
    onContinue: (ContentCard) -> Unit,
    onOpen: (Long) -> Unit,
    active: MutableState<ContentCard?>,
    onSectionFocused: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { itemIndex ->
    val card = items[itemIndex]
    // Only the first card of the row takes the row's focus requester.
    val itemModifier = Modifier.then(
        if (itemIndex == 0) Modifier.focusRequester(firstItemRequester) else Modifier
    ).then(
        Modifier.focusProperties(
            remember(previousRowRequester, nextRowRequester) {
                // Recreated only when either neighbouring row's requester changes.
                ContentRowFocusProperties(
                    previousRowRequester,
                    nextRowRequester
                )
            }
        )
    )
    PosterCard(
        item = card,
        modifier = itemModifier,
        onClick = remember(row, onContinue, card, onOpen) {
            ContentRowOpenAction(
                row,
                onContinue,
                onOpen,
                card,
            )
        },
        onFocused = remember(active, card, onSectionFocused) {
            // Gets the card, the section callback and the shared active-card holder that it works
            // with.
            ContentRowFocusAction(card, onSectionFocused, active)
        }
    )
}
