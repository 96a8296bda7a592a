/*
 * Shows one genre option as a clickable colored card in a lazy grid, taking the option at the
 * index the grid passes. The shared genreTypeState picks the card tone and the type string sent to
 * openGenre, so changing it recolors the cards and changes where clicks lead.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.valvonix.tv.data.FilterOption

internal class MobileCategoriesGenreItem(
    private val items: List<FilterOption>,
    private val openGenre: (String, FilterOption) -> Unit,
    private val genreTypeState: MutableState<String>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index must stay below items.size, so the grid's item count should come from this
        // same list.
        val option = items[index]
        // Film genres and series genres get different card colors
        val tone = if (genreTypeState.value == "film") {
            Color(0xFF26384B)
        } else {
            Color(0xFF283F38)
        }
        Surface(
            onClick = remember(openGenre, option) { { openGenre(genreTypeState.value, option) } },
            modifier = Modifier.fillMaxWidth().height(64.dp),
            shape = RoundedCornerShape(14.dp),
            color = tone
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(option.label, color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
