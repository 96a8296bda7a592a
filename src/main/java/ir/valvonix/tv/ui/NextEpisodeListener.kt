/*
 * Player listener that works out the following episode once playback ends with auto-next switched
 * on, and publishes it into the prompt state; it never switches the player itself.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import ir.valvonix.tv.data.PlaybackSelection

internal class NextEpisodeListener(
    private val request: PlayerRequest,
    private val qualityPriority: List<String>,
    private val autoNextEpisodeState: MutableState<Boolean>,
    private val selectionState: MutableState<PlaybackSelection?>,
    private val nextPromptState: MutableState<PlaybackSelection?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED && autoNextEpisodeState.value) {
            // The live selection wins, and the request's selection covers the case where none has
            // been set yet; a null next selection leaves the prompt untouched.
            val currentSelection = selectionState.value ?: request.selection
            nextEpisodeSelection(currentSelection, qualityPriority)?.let { nextSelection ->
                nextPromptState.value = nextSelection
            }
        }
    }
}
