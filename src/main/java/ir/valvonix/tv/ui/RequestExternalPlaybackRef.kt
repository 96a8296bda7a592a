/*
 * Holds the preferences, coroutine scope, application context and two Compose MutableState
 * holders, and exposes them as a PlaybackSelection callback. Callers then supply only the
 * selection, and each invocation becomes one requestExternalPlayback call.
 */
package ir.valvonix.tv.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import ir.valvonix.tv.data.PlaybackSelection

import kotlinx.coroutines.CoroutineScope

internal class RequestExternalPlaybackRef(
    private val externalPlayerPrefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val pendingExternalSelection: MutableState<PlaybackSelection?>,
    private val showMxSubtitlePermissionDialog: MutableState<Boolean>,
) : (PlaybackSelection) -> Unit {
    override fun invoke(selection: PlaybackSelection) {
        // The stored values go first and the selection goes last, in the order
        // requestExternalPlayback declares its parameters. The MutableState holders are references
        // shared with whoever built this object, so any change made to them is visible to that
        // creator.
        requestExternalPlayback(
            externalPlayerPrefs,
            scope,
            appContext,
            pendingExternalSelection,
            showMxSubtitlePermissionDialog,
            selection,
        )
    }
}
