/*
 * Draws one featured card's image with version badges pinned to its top-right corner. It uses the
 * shared selected index to decide its own padding. A single click marks this card as selected by
 * writing its index into that shared state. A double click passes the card's id to open.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ir.valvonix.tv.data.ContentCard

@Composable
internal fun FeaturedHeroCardContent(
    index: Int,
    open: (Long) -> Unit,
    card: ContentCard,
    selected: MutableIntState,
) {
  // The 2 dp inset applies only while this card is selected, and it lets the orange surface from
  // FeaturedHeroItem show around the image as a frame. For example, with selected.intValue 3 and
  // index 3 the padding is 2 dp, and with index 4 it is 0 dp.
  Box(
    modifier = Modifier.padding(if (selected.intValue == index) 2.dp else 0.dp)
      .combinedClickable(onDoubleClick = { open(card.id) }, onClick = { selected.intValue = index }),
    contentAlignment = Alignment.TopStart,
  ) {
    AsyncImage(
      model = card.poster.ifBlank { card.backdrop },
      contentDescription = card.title,
      modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)),
      contentScale = ContentScale.Crop,
    )
    Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)) {
      VersionBadges(card, true)
    }
  }
}
