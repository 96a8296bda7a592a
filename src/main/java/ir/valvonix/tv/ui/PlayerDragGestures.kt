/*
 * Turns vertical drags on a mobile player into volume changes on the left half of the view and
 * brightness changes on the right half. Each drag event turns pixels into whole percent steps and
 * carries the leftover fraction in remainder to the next event. The new volume goes to
 * applyVolume, while brightness is clamped to 5–100 and written to the activity window. Either
 * way, gestureMessage is then set to a text holding the new percent. Other devices get no drag
 * detection.
 */
package ir.valvonix.tv.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDragGestures(
    private val isMobile: Boolean,
    private val context: Context,
    private val volumePercent: MutableState<Int>,
    private val maxSystemVolume: Int,
    private val audioManager: AudioManager,
    private val player: ExoPlayer,
    private val playbackPrefs: SharedPreferences,
    private val gestureMessage: MutableState<String?>,
    private val brightnessPercent: MutableState<Int>
) : PointerInputEventHandler {
    // The part of a percent that the drag's moves so far have not yet added up to.
    private var remainder = 0f

    override suspend fun PointerInputScope.invoke() {
        if (isMobile) {
            detectVerticalDragGestures { change, dragAmount ->
                change.consume()
                // Dragging up gives a negative dragAmount, so it is negated, at 8 px per percent:
                // -40 px gives +5. What toInt drops is kept, so moves under 8 px add up.
                val moved = remainder - dragAmount / 8f
                // toInt truncates toward zero. A 13 px upward drag gives moved 1.625, so delta is
                // 1 and 0.625 is kept; downward drags leave a negative remainder.
                val delta = moved.toInt()
                remainder = moved - delta
                if (change.position.x < size.width / 2f) {
                    // The sum is passed unclamped, and the message below reads volumePercent after
                    // this call, so it shows whatever value applyVolume stored.
                    applyVolume(
                        maxSystemVolume,
                        audioManager,
                        player,
                        playbackPrefs,
                        volumePercent,
                        volumePercent.value + delta
                    )
                    gestureMessage.value = "صدا: ${volumePercent.value}٪"
                } else {
                    // For example, 7 with a delta of -4 becomes 5, not 3.
                    brightnessPercent.value = (brightnessPercent.value + delta).coerceIn(5, 100)
                    // The window is changed only when the context is an Activity; otherwise only
                    // the percent and the message change.
                    val activity = context as? Activity
                    if (activity != null) {
                        // The attributes are read, changed and assigned back, because the
                        // assignment is what makes the window apply the new brightness.
                        val windowParams = activity.window.attributes
                        // screenBrightness takes 0–1, so 5–100 percent maps to 0.05–1.0.
                        windowParams.screenBrightness = brightnessPercent.value / 100f
                        activity.window.attributes = windowParams
                    }
                    gestureMessage.value = "روشنایی: ${brightnessPercent.value}٪"
                }
            }
        }
    }
}
