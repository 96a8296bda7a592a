/*
 * Resolves a grid span for an index by passing the grid's span scope and the item at that index to
 * the span function.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MobileWatchlistSpanProvider(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws from the list lookup before the span function runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
