/*
 * Turns a card-based span function into the index-based span form a lazy grid takes, fetching the
 * card from items by index.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ir.valvonix.tv.data.ContentCard

private class SearchScreenSpanLookup(
    private val span: (LazyGridItemSpanScope, ContentCard) -> GridItemSpan,
    private val items: List<ContentCard>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ) = span(scope, items.get(index))
}
