/*
 * On mobile, a single tap toggles whether the controller is visible. A double tap seeks 15 seconds
 * back on the left half of the view or forward on the right half, then sets gestureMessage to a
 * note of the direction. Other devices get no tap detection.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerTapGestures(
    private val isMobile: Boolean,
    private val player: ExoPlayer,
    private val gestureMessage: MutableState<String?>,
    private val controllerVisible: MutableState<Boolean>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (isMobile) {
            detectTapGestures(
                onDoubleTap = { position ->
                    val left = position.x < size.width / 2f
                    if (left) {
                        // Clamped at zero, so a back seek from 9 s lands at 0 rather than -6 s.
                        player.seekTo((player.currentPosition - 15_000L).coerceAtLeast(0L))
                    } else {
                        // A forward seek is capped at the duration once it is known.
                        player.seekTo(forwardSeekPosition(player))
                    }
                    gestureMessage.value = if (left) "۱۵ ثانیه عقب" else "۱۵ ثانیه جلو"
                },
                onTap = { controllerVisible.value = !controllerVisible.value }
            )
        }
    }
}
