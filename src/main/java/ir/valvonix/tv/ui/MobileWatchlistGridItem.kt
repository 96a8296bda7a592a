/*
 * Renders one watchlist grid cell from items at a given index: a cropped image with badges over
 * its top-end corner, a title, an optional update line and a fixed hint line. A tap passes the
 * card's id to open. A long press stores the card in the shared pendingDelete state, which this
 * class only ever sets and never clears.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ir.valvonix.tv.data.ContentCard

class MobileWatchlistGridItem(
    private val items: List<ContentCard>,
    private val open: (Long) -> Unit,
    private val pendingDelete: MutableState<ContentCard?>
) : @Composable (LazyGridItemScope, Int) -> Unit {

    /**
     * The index must be in 0 until items.size, or items[index] throws. Both handlers are
     * remembered with the card as a key, and onClick also with open, so recomposing the same card
     * reuses them instead of allocating new lambdas.
     */
    private val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val card = items[index]
        val onLongClick = remember(card) { { pendingDelete.value = card } }
        val onClick = remember(open, card) { { open(card.id) } }
        Column(modifier = Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
            Box {
                // The backdrop is used only when the poster is empty or whitespace. The height is
                // width divided by 0.69, so a 138dp cell gets a 200dp image, cropped to fill.
                AsyncImage(
                    model = if (card.poster.isBlank()) card.backdrop else card.poster,
                    contentDescription = card.title,
                    modifier = Modifier.fillMaxWidth().aspectRatio(0.69f).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
                // Declared after the image inside the same Box, so the badges draw on top of it,
                // inset 6dp.
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)) {
                    VersionBadges(card, true)
                }
            }
            Text(
                mobileCardTitle(card.title),
                modifier = Modifier.padding(top = 6.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
            // A blank updateText makes takeIf return null, so the orange line is left out rather
            // than drawn empty.
            card.updateText.takeIf { it.isNotBlank() }?.let { update ->
                Text(
                    update,
                    modifier = Modifier.padding(top = 3.dp),
                    color = Orange,
                    fontSize = 9.sp,
                    lineHeight = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // Shown on every cell regardless of the card's state.
            Text(
                "برای حذف نگه دارید",
                modifier = Modifier.padding(top = 2.dp),
                color = Color(0xFF777D88),
                fontSize = 8.sp
            )
        }
    }

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Runs the stored lambda with scope as its receiver.
        content(scope, index)
    }
}
