/*
 * Renders one quality row for content with no season or episode as a play-or-download button, with
 * default button styling and the shared label text.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress

/** دکمهٔ پخش/دانلود یک کیفیت برای محتوای بدون فصل و قسمت. */
@Composable
internal fun LazyItemScope.QualityOnlyItem(
    items: List<MediaQuality>,
    index: Int,
    detail: ContentDetail,
    variant: MediaVariant,
    saved: WatchProgress?,
    downloadMode: MutableState<Boolean>,
    onDownload: (PlaybackSelection) -> Unit,
    progress: List<WatchProgress>,
    replay: MutableState<Boolean>,
    onPlay: (PlaybackSelection) -> Unit,
) {
    val quality = items[index]
    // Season and episode are null here, and the start position is the saved positionMs, or 0 when
    // nothing was saved.
    val sel = PlaybackSelection(detail, null, null, variant, quality, saved?.positionMs ?: 0L)
    // The remembered click handler is rebuilt only when one of its captured keys changes.
    Button(onClick = remember(downloadMode, onDownload, sel, progress, replay, onPlay) {
        PlaybackClickAction(onDownload, sel, downloadMode, onPlay, progress, replay)
    }) { QualityLabelContent(quality, downloadMode) }
}
