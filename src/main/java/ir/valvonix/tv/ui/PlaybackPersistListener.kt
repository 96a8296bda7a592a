/*
 * Routes player events into persist, and each call passes the same selection state, request,
 * tracker, player, session position map, save callback and loaded-key state. A pause and the ready
 * check save plain progress, while reaching the end saves it marked completed. A save on ready
 * happens only when the tracker reports a replay start for the current progress key and reset id.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ir.valvonix.tv.data.PlaybackSelection

// Persists playback progress when playback pauses, ends, or becomes ready for a replay.
internal class PlaybackPersistListener(
    private val selectionState: MutableState<PlaybackSelection?>,
    private val request: PlayerRequest,
    private val progressTracker: PlaybackProgressTracker,
    private val player: ExoPlayer,
    private val sessionPositions: MutableMap<String, Long>,
    private val onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    private val loadedProgressKeyState: MutableState<String>,
) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Any drop of playWhenReady saves, whatever the reason value is.
        if (!playWhenReady) {
            persist(
                state = selectionState,
                request = request,
                tracker = progressTracker,
                player = player,
                map = sessionPositions,
                onProgress = onSaveProgress,
                persistedKeyState = loadedProgressKeyState,
            )
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Ended playback is saved with completed set to true, which marks the title as completed
        // rather than paused.
        if (playbackState == Player.STATE_ENDED) {
            persist(
                state = selectionState,
                request = request,
                tracker = progressTracker,
                player = player,
                map = sessionPositions,
                onProgress = onSaveProgress,
                persistedKeyState = loadedProgressKeyState,
                completed = true,
            )
        }
        // A positive duration means the media length is known; while it is unknown, the player
        // reports an unset negative duration, so no replay save is attempted.
        if (playbackState == Player.STATE_READY && player.duration > 0L) {
            val currentSelection = selectionState.value ?: request.selection
            val key = progressKey(currentSelection)
            // The key comes from progressKey, so the tracker decides for each key and reset id
            // whether this ready state starts a replay.
            if (progressTracker.shouldSaveReplayStart(key, currentSelection.progressResetId)) {
                persist(
                    state = selectionState,
                    request = request,
                    tracker = progressTracker,
                    player = player,
                    map = sessionPositions,
                    onProgress = onSaveProgress,
                    persistedKeyState = loadedProgressKeyState,
                )
            }
        }
    }
}
