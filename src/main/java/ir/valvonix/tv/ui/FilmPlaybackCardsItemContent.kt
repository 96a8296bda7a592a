/*
 * Draws each MediaQuality in items as a lazy-list row, a ChoiceAction that is never marked
 * selected. Clicking a row runs a FilmPlaybackPlayAction built from the shared onPlay, detail,
 * variant and watched plus that row's quality. The action is remembered and rebuilt only when one
 * of those five values changes.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress

private class FilmPlaybackCardsItemContent(
    private val items: List<MediaQuality>,
    private val onPlay: (PlaybackSelection) -> Unit,
    private val detail: ContentDetail,
    private val variant: MediaVariant,
    private val watched: WatchProgress?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val quality = items.get(index)
        // A blank label falls back to the quality field, so label "  " with quality "720p" shows
        // "720p".
        ChoiceAction(
            label = quality.label.ifBlank { quality.quality },
            selected = false,
            onClick = remember<FilmPlaybackPlayAction>(
                onPlay,
                detail,
                variant,
                quality,
                watched,
            ) { FilmPlaybackPlayAction(onPlay, detail, variant, quality, watched) },
        )
    }
}
