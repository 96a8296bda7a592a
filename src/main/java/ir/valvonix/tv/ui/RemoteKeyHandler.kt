/*
 * Wraps handleRemoteKey as a (KeyEvent) -> Boolean, so the player, the request and the screen's
 * shared state are captured once when the handler is built. Each key event is forwarded with those
 * values, and the Boolean from handleRemoteKey is returned unchanged.
 */
package ir.valvonix.tv.ui

import android.content.SharedPreferences
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import ir.valvonix.tv.data.PlaybackSelection

/**
 * D-pad key dispatcher for the player screen.
 */
internal class RemoteKeyHandler(
    private val player: ExoPlayer,
    private val request: PlayerRequest,
    private val qualityPriority: List<String>,
    private val selection: MutableState<PlaybackSelection?>,
    private val nextPrompt: MutableState<PlaybackSelection?>,
    private val sessionPositions: MutableMap<String, Long>,
    private val selectionPrefs: SharedPreferences,
    private val progressTracker: PlaybackProgressTracker,
    private val onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    private val loadedProgressKey: MutableState<String>,
    private val optionsVisible: MutableState<Boolean>,
    private val qualityVisible: MutableState<Boolean>,
    private val replayPrompt: MutableState<PlaybackSelection?>,
    private val controllerVisible: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * The states and the map are the caller's own objects passed by reference, so any change
     * handleRemoteKey makes to them is seen by every other holder, such as the screen listener
     * that gets the same kinds of values.
     */
    override fun invoke(event: KeyEvent): Boolean =
        handleRemoteKey(
            player,
            request,
            qualityPriority,
            selection,
            nextPrompt,
            sessionPositions,
            selectionPrefs,
            progressTracker,
            onSaveProgress,
            loadedProgressKey,
            optionsVisible,
            qualityVisible,
            replayPrompt,
            controllerVisible,
            event
        )
}
