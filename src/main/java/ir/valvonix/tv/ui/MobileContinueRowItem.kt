/*
 * Builds one poster card for a lazy list, taken by position from the items list. The card shows a
 * cropped poster with badges and a progress bar, then a title and three lines of text. A tap and a
 * long press are each bound to a callback object built from the card. The long-press object also
 * receives the shared pendingDelete state, and the tap object receives resume.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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

class MobileContinueRowItem(
    private val items: List<ContentCard>,
    private val resume: (ContentCard) -> Unit,
    private val pendingDelete: MutableState<ContentCard?>,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within items, or this lookup throws IndexOutOfBoundsException.
        val card = items[index]
        // Both remember blocks are keyed, so a callback object is rebuilt only when its card or
        // resume changes and recompositions reuse the same instances.
        Column(modifier = Modifier.width(138.dp).combinedClickable(onLongClick = remember(card) { MobileContinueRowDelete(card, pendingDelete) }, onClick = remember(resume, card) {
            MobileContinueRowResume(resume, card)
        }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.TopStart) {
                // A blank poster, meaning empty or whitespace only, falls back to the backdrop
                // URL.
                AsyncImage(model = card.poster.ifBlank { card.backdrop }, contentDescription = card.title, modifier = Modifier.width(138.dp).height(196.dp).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp), contentAlignment = Alignment.TopStart) {
                VersionBadges(card = card, compact = true)
                }
                // Watched percentage, kept within 0..100
                val percent = (card.progress?.percent ?: 0f).coerceIn(0f, 100f)
                // The bar expects a 0..1 fraction, so percent is divided by 100: 42.5 gives 0.425,
                // and 150 is first clamped to 100, giving a full bar.
                LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp), color = Orange, trackColor = Color(0xAAFFFFFF))
            }
            val title = mobileCardTitle(card.title)
            Text(title,
                color = Color.White,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            val progress = card.progress
            // Season and episode are shown only when episodeNo is above 0; otherwise the
            // percentage text is shown, reading 0 when progress is null.
            Text(if ((progress?.episodeNo ?: 0) > 0) "آخرین تماشا: فصل ${progress?.seasonNo ?: 0}، قسمت ${progress?.episodeNo}" else "ادامه از ${(progress?.percent ?: 0f).toInt()}٪",
                color = Color(0xFFB8BBC5),
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth())
            // toInt truncates before clamping, so 99.9 shows 99 and 100 appears only once percent
            // reaches 100.
            Text("${(progress?.percent ?: 0f).toInt().coerceIn(0, 100)}٪ دیده شده",
                color = Orange,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp))
            Text("برای حذف نگه دارید",
                color = Color(0xFF777D88),
                fontSize = 8.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp))
        }
    }
}
