/*
 * Effect cleanup that detaches the next-episode listener from its player on disposal.
 */
package ir.valvonix.tv.ui

import androidx.media3.exoplayer.ExoPlayer

internal class NextEpisodeListenerDisposable(
    private val player: ExoPlayer,
    private val listener: NextEpisodeListener,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
