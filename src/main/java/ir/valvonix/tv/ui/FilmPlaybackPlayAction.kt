/*
 * Wraps one film play choice as a no-argument action that builds a PlaybackSelection and hands it
 * to onPlay.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress

internal class FilmPlaybackPlayAction(
    private val onPlay: (PlaybackSelection) -> Unit,
    private val detail: ContentDetail,
    private val variant: MediaVariant,
    private val quality: MediaQuality,
    private val watched: WatchProgress?,
) : () -> Unit {
    override fun invoke() {
        // Both nulls fill the second and third slots. The start position is watched.positionMs, or
        // 0 when there is no watch record.
        onPlay(
            PlaybackSelection(
                detail,
                null,
                null,
                variant,
                quality,
                watched?.positionMs ?: 0L,
            ),
        )
    }
}
