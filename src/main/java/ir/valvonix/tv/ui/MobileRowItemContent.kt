/*
 * Renders the card at a lazy-list index as a MobileCard, passing the open callback through so
 * tapping the card can open it.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ir.valvonix.tv.data.ContentCard

class MobileRowItemContent(
    private val items: List<ContentCard>,
    private val open: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        MobileCard(items[index], open)
    }
}
