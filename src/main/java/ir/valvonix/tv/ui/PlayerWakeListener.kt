/*
 * Keeps the screen on while the player plays and releases it when playback stops.
 */
package ir.valvonix.tv.ui

import android.view.View
import androidx.media3.common.Player

class PlayerWakeListener(
    private val rootView: View
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        rootView.keepScreenOn = isPlaying
    }
}
