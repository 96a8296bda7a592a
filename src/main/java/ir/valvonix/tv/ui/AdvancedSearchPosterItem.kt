/*
 * Supplies the content of each cell in the advanced-search poster grid: it looks up the card at
 * the cell's index and shows it as a poster.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ir.valvonix.tv.data.ContentCard

internal class AdvancedSearchPosterItem(
    private val items: List<ContentCard>,
    private val onOpen: (ContentCard) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or this throws.
        val item = items[index]
        // Clicking the poster passes its own card to onOpen.
        PosterCard(
            item = item,
            removable = true,
            onClick = { onOpen(item) }
        )
    }
}
