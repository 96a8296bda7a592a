/*
 * Renders one quality row of a season-and-episode list as a button that plays or downloads a
 * selection, depending on the shared download flag. The row's quality and saved resume position go
 * into a PlaybackSelection, which PlaybackClickAction receives along with both callbacks, the
 * flag, the progress list and the replay state.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.data.WatchProgress

/** دکمهٔ پخش/دانلود یک کیفیت برای قسمتِ انتخاب‌شده از یک فصل. */
@Composable
internal fun LazyItemScope.FullQualityItem(
    items: List<MediaQuality>,
    index: Int,
    detail: ContentDetail,
    season: Season?,
    episode: Episode?,
    variant: MediaVariant,
    saved: WatchProgress?,
    downloadMode: MutableState<Boolean>,
    onDownload: (PlaybackSelection) -> Unit,
    progress: List<WatchProgress>,
    replay: MutableState<Boolean>,
    onPlay: (PlaybackSelection) -> Unit,
) {
    // The index must lie within items, or this lookup throws.
    val quality = items[index]
    // With no saved progress playback starts at 0 ms; a saved positionMs of 90000 starts at 90000.
    val sel = PlaybackSelection(detail, season, episode, variant, quality, saved?.positionMs ?: 0L)
    // Reading downloadMode.value here recomposes the button with a different container color when
    // the flag flips.
    Button(
        onClick = remember(downloadMode, onDownload, sel, progress, replay, onPlay) {
            // The handler is remembered, keyed on every value it captures, and rebuilt when any
            // key differs from the previous composition.
            PlaybackClickAction(onDownload, sel, downloadMode, onPlay, progress, replay)
        },
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (downloadMode.value) Color(0xFF825018) else Color(0xFF3B4250),
        ),
        contentPadding = PaddingValues(17.dp, 8.dp),
    ) { FullQualityLabelContent(quality, downloadMode) }
}
