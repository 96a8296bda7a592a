/*
 * Links player events to the player screen's shared state. Each onEvents batch posts one
 * refreshTransportButtons call, which receives every constructor value plus the view. The
 * selection, prompts, visibility flags and progress key are MutableState objects also held by the
 * screen, so any change the refresh makes to them is seen there.
 */
package ir.valvonix.tv.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ir.valvonix.tv.data.PlaybackSelection

/**
 * Refreshes the transport buttons of the player screen after every batch of player events.
 */
class PlayerScreenListener(
    private val playerView: PlayerView,
    private val request: PlayerRequest,
    private val qualityPriority: List<String>,
    private val selection: MutableState<PlaybackSelection?>,
    private val sessionPositions: MutableMap<String, Long>,
    private val selectionPrefs: SharedPreferences,
    private val progressTracker: PlaybackProgressTracker,
    private val exoPlayer: ExoPlayer,
    private val onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    private val loadedProgressKey: MutableState<String>,
    private val optionsVisible: MutableState<Boolean>,
    private val qualityVisible: MutableState<Boolean>,
    private val replayPrompt: MutableState<PlaybackSelection?>,
    private val nextPrompt: MutableState<PlaybackSelection?>
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        // Posting puts the refresh on the view's message queue, so it runs after the player's
        // callback has returned rather than inside its event dispatch. Several batches can queue
        // several refreshes.
        playerView.post {
            refreshTransportButtons(
                request,
                qualityPriority,
                selection,
                sessionPositions,
                selectionPrefs,
                progressTracker,
                exoPlayer,
                onSaveProgress,
                loadedProgressKey,
                optionsVisible,
                qualityVisible,
                replayPrompt,
                nextPrompt,
                playerView
            )
        }
    }

}
