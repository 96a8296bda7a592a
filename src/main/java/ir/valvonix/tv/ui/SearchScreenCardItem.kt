/*
 * Draws the grid cell at an index as a poster card whose click passes that card to onOpen.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ir.valvonix.tv.data.ContentCard

class SearchScreenCardItem(
	private val items: List<ContentCard>,
	private val onOpen: (ContentCard) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {

	@Composable
	override fun invoke(scope: LazyGridItemScope, i: Int) {
		// An out-of-range i throws, so the grid's item count must equal items.size.
		val card = items[i]
		PosterCard(card, onClick = { onOpen(card) })
	}
}
