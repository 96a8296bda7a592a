/*
 * Effect cleanup that detaches the wake listener and turns off keep-screen-on, so the display can
 * sleep once the player is gone.
 */
package ir.valvonix.tv.ui

import androidx.media3.exoplayer.ExoPlayer

internal class WakeListenerDisposable(
    private val player: ExoPlayer,
    private val wakeListener: PlayerWakeListener,
    private val rootView: android.view.View,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        player.removeListener(wakeListener)
        rootView.keepScreenOn = false
    }
}
