/*
 * Effect cleanup for the player's lifetime: on disposal it saves progress through persist, using
 * the same state, tracker, position map and callback as the persist listener, and then releases
 * the player.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import ir.valvonix.tv.data.PlaybackSelection

internal class PersistOnDispose(
    private val player: ExoPlayer,
    private val selectionState: MutableState<PlaybackSelection?>,
    private val request: PlayerRequest,
    private val progressTracker: PlaybackProgressTracker,
    private val sessionPositions: MutableMap<String, Long>,
    private val onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    private val loadedProgressKeyState: MutableState<String>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Completed is not passed here, so leaving the screen saves progress the same way a pause
        // does.
        persist(
            state = selectionState,
            request = request,
            tracker = progressTracker,
            player = player,
            map = sessionPositions,
            onProgress = onSaveProgress,
            persistedKeyState = loadedProgressKeyState,
        )
        // Release must follow the save, because persist is handed this player; releasing
        // first would give it a released instance.
        player.release()
    }
}
