/*
 * Draws the card at each grid index as a PosterCard with progress shown. Clicking it passes that
 * card's id to onOpen through a GridScreenOpenAction.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.ContentCard

private class GridScreenItemContent(
    private val items: List<ContentCard>,
    private val onOpen: (Long) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val card = items.get(index)
        // The action is remembered with onOpen and card as keys, so it is recreated only when
        // either changes.
        PosterCard(
            item = card,
            showProgress = true,
            onClick = remember<GridScreenOpenAction>(
                onOpen,
                card,
                { GridScreenOpenAction(onOpen, card) },
            ),
        )
    }
}
