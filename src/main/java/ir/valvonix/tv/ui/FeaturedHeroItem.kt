/*
 * Renders the lazy-list item at a given index as a fixed 126 by 184 dp rounded surface that wraps
 * the card content. The instance holds the list, the shared selected index and the open callback,
 * and passes them down to FeaturedHeroCardContent.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.valvonix.tv.data.ContentCard

internal class FeaturedHeroItem(
  private val items: List<ContentCard>,
  private val selected: MutableIntState,
  private val open: (Long) -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val card = items[index]
    Surface(
      modifier = Modifier.width(126.dp).height(184.dp),
      shape = RoundedCornerShape(14.dp),
      color = if (selected.intValue == index) Orange else Color.Transparent,
    ) {
      FeaturedHeroCardContent(index, open, card, selected)
    }
  }
}
