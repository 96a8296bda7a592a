/*
 * Effect cleanup that removes a player listener, such as the persist listener, from its player.
 */
package ir.valvonix.tv.ui

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
