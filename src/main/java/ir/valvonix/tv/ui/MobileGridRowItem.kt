/*
 * Renders one row of a card grid as a lazy list item. The row at index is a list of cards, each
 * drawn as a MobileCard that shares the open callback, spread evenly across the full width.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.valvonix.tv.data.ContentCard

class MobileGridRowItem(
    private val items: List<List<ContentCard>>,
    private val columns: Int,
    private val open: (Long) -> Unit
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
            val rowCards = items[index]
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                rowCards.forEach {
                    MobileCard(
                        card = it,
                        open = open,
                    )
                }
                // Pad a short last row so its cards keep the column spacing.
                repeat(columns - rowCards.size) {
                    // Each missing slot gets a 132 dp spacer. With columns 3 and a row of 1 card,
                    // two spacers are added. A row holding columns or more cards adds none, since
                    // repeat runs zero times.
                    Spacer(Modifier.width(132.dp))
                }
            }
            // This 15 dp gap sits below the Row, not inside it, so it separates consecutive grid
            // rows vertically.
            Spacer(Modifier.height(15.dp))
    }
}
