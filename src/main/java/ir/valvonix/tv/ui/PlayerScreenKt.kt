package ir.valvonix.tv.ui

import android.media.AudioManager
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.matchesEpisode

// This file is one slice of the PlayerScreen.kt top-level functions. It holds the state
// accessors, progress persistence, volume handling, lifecycle and player listeners, and
// remote key handling. Members used here but declared in other slices:
//   private fun previousEpisodeSelection(current: PlaybackSelection, qualityPriority: List<String>): PlaybackSelection?
//   internal fun nextEpisodeSelection(current: PlaybackSelection, qualityPriority: List<String>): PlaybackSelection?
//   private fun setCurrentSelection(state: MutableState<PlaybackSelection?>, selection: PlaybackSelection?)
//   internal fun setNavigationTarget(state: MutableState<PlaybackSelection?>, selection: PlaybackSelection?)
//   private fun setPendingSelection(state: MutableState<PlaybackSelection?>, selection: PlaybackSelection?)

private fun DisposableEffectScope.playerListenerEffect(
    player: ExoPlayer,
    state: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
): DisposableEffectResult = with(player) {
    // Registered on entering composition and removed on dispose, so a replaced player or state
    // never keeps a stale listener.
    val listener = playerListener(state, request, tracker, player, map, onProgress, persistedKeyState)
    addListener(listener)
    onDispose { removeListener(listener) }
}

private fun DisposableEffectScope.playbackListenerEffect(
    player: ExoPlayer,
    request: PlayerRequest,
    qualityPriority: List<String>,
    state: MutableState<PlaybackSelection?>,
    navigationState: MutableState<PlaybackSelection?>,
    pendingState: MutableState<PlaybackSelection?>,
): DisposableEffectResult = with(player) {
    // The same add and remove pairing as above. Both listeners react to STATE_ENDED: one saves
    // progress, the other picks the next episode.
    val listener = playbackListener(request, qualityPriority, state, navigationState, pendingState)
    addListener(listener)
    onDispose { removeListener(listener) }
}

private fun playerListener(
    state: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    player: ExoPlayer,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
): Player.Listener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            // The end of playback is saved as completed. Other saves pass completed = false and
            // rely on the request's stored completion.
            persist(state, request, tracker, player, map, onProgress, persistedKeyState, completed = true)
        }
    }
}

private fun playbackListener(
    request: PlayerRequest,
    qualityPriority: List<String>,
    state: MutableState<PlaybackSelection?>,
    navigationState: MutableState<PlaybackSelection?>,
    pendingState: MutableState<PlaybackSelection?>,
): Player.Listener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_ENDED) return
        // If a next episode exists, it becomes the navigation target. The pending selection is
        // cleared only when there is none.
        nextEpisodeSelection(currentSelection(state) ?: request.selection, qualityPriority)
            ?.let { setNavigationTarget(navigationState, it) }
            ?: setPendingSelection(pendingState, null)
    }
}

private fun DisposableEffectScope.lifecycleEffect(
    owner: LifecycleOwner,
    player: ExoPlayer,
    view: View,
    state: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { eventOwner, event ->
        onLifecycleEvent(player, view, state, request, tracker, map, onProgress, persistedKeyState, eventOwner, event)
    }
    owner.lifecycle.addObserver(observer)
    // The observer is removed with the effect, so a disposed screen no longer saves or pauses on
    // stop.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun onLifecycleEvent(
    player: ExoPlayer,
    view: View,
    state: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
    owner: androidx.lifecycle.LifecycleOwner,
    event: Lifecycle.Event,
) {
    // Only ON_STOP saves. Other lifecycle events are ignored.
    if (event != Lifecycle.Event.ON_STOP) return
    persist(
        state = state,
        request = request,
        tracker = tracker,
        player = player,
        map = map,
        onProgress = onProgress,
        persistedKeyState = persistedKeyState,
    )
    // Pause and release keepScreenOn after saving, so the saved position matches where playback
    // stopped.
    player.pause()
    view.keepScreenOn = false
}

private fun applySelected(
    preferences: android.content.SharedPreferences,
    state: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    player: ExoPlayer,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
    trackPickerState: MutableState<Boolean>,
    episodePickerState: MutableState<Boolean>,
    pendingState: MutableState<PlaybackSelection?>,
    selection: PlaybackSelection,
) {
    // Persist must run before setCurrentSelection, because persist reads the current selection.
    // Reversing the order would save the old player position under the new episode's key.
    persist(
        state = state,
        request = request,
        tracker = tracker,
        player = player,
        map = map,
        onProgress = onProgress,
        persistedKeyState = persistedKeyState,
    )
    setCurrentSelection(state, selection)
    // Per-post resume keys. With postId 12 they are "12_season", "12_episode", "12_episode_key"
    // and "12_version". A later selection for the same post overwrites them.
    preferences
        .edit()
        .putInt("${selection.postId}_season", selection.seasonNo)
        .putInt("${selection.postId}_episode", selection.episodeNo)
        .putString("${selection.postId}_episode_key", selection.episodeKey)
        .putInt("${selection.postId}_version", selection.versionNo)
        .apply()
    setTrackPickerShown(trackPickerState, false)
    setEpisodePickerShown(episodePickerState, false)
    // Switching selection closes both pickers and clears any pending selection.
    setPendingSelection(pendingState, null)
}

private fun playSelection(
    map: MutableMap<String, Long>,
    request: PlayerRequest,
    preferences: android.content.SharedPreferences,
    state: MutableState<PlaybackSelection?>,
    tracker: PlaybackProgressTracker,
    player: ExoPlayer,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
    trackPickerState: MutableState<Boolean>,
    episodePickerState: MutableState<Boolean>,
    pendingState: MutableState<PlaybackSelection?>,
    navigationState: MutableState<PlaybackSelection?>,
    selection: PlaybackSelection,
) {
    // The key comes from the incoming selection, so the in-session map is read for the episode
    // being opened, not for the one being left.
    val key = progressKey(selection)
    applySelected(
        preferences = preferences,
        state = state,
        request = request,
        tracker = tracker,
        player = player,
        map = map,
        onProgress = onProgress,
        persistedKeyState = persistedKeyState,
        trackPickerState = trackPickerState,
        episodePickerState = episodePickerState,
        pendingState = pendingState,
        selection = selection.copy(
            startPositionMs = (
                map[key]
                    ?: request.progress.firstOrNull {
                        it.postId == selection.postId &&
                            matchesEpisode(it, selection.season, selection.episode, selection.versionNo)
                    }?.positionMs
                    ?: selection.startPositionMs
            ).coerceAtLeast(0L),
        ),
    )
    // The navigation target is cleared after the switch, so the same target is not handled twice.
    setNavigationTarget(navigationState, null)
}

private fun handleRemoteKey(
    player: ExoPlayer,
    request: PlayerRequest,
    qualityPriority: List<String>,
    state: MutableState<PlaybackSelection?>,
    navigationState: MutableState<PlaybackSelection?>,
    map: MutableMap<String, Long>,
    preferences: android.content.SharedPreferences,
    tracker: PlaybackProgressTracker,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
    trackPickerState: MutableState<Boolean>,
    episodePickerState: MutableState<Boolean>,
    pendingState: MutableState<PlaybackSelection?>,
    busyState: MutableState<Boolean>,
    event: android.view.KeyEvent,
): Boolean {
    // Only ACTION_DOWN is handled. Key-up and repeat-free releases fall through as unhandled.
    if (event.action != android.view.KeyEvent.ACTION_DOWN) return false
    when (event.keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        android.view.KeyEvent.KEYCODE_ENTER,
        -> {
            // While busy or while a picker is open, return false so the key reaches the focused UI
            // instead of toggling playback.
            if (isBusy(busyState) || trackPickerShown(trackPickerState) || episodePickerShown(episodePickerState)) {
                return false
            }
            if (player.isPlaying) player.pause() else player.play()
            return true
        }

        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
            if (isBusy(busyState) || trackPickerShown(trackPickerState) || episodePickerShown(episodePickerState)) {
                return false
            }
            player.seekTo((player.currentPosition - 15_000L).coerceAtLeast(0L))
            return true
        }

        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (isBusy(busyState) || trackPickerShown(trackPickerState) || episodePickerShown(episodePickerState)) {
                return false
            }
            // Duration is floored at 0 before it bounds the seek. Example: position 50_000 and
            // duration 60_000 seek to 60_000, not 65_000.
            player.seekTo((player.currentPosition + 15_000L).coerceAtMost(player.duration.coerceAtLeast(0L)))
            return true
        }

        // Media keys act even when busy or when a picker is open, unlike the D-pad keys above.
        android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
            player.seekTo((player.currentPosition - 15_000L).coerceAtLeast(0L))
            return true
        }

        android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
            player.seekTo((player.currentPosition + 15_000L).coerceAtMost(player.duration.coerceAtLeast(0L)))
            return true
        }

        android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
            player.play()
            return true
        }

        android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
            player.pause()
            return true
        }

        android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        android.view.KeyEvent.KEYCODE_HEADSETHOOK,
        -> {
            if (player.isPlaying) player.pause() else player.play()
            return true
        }

        android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> {
            // Next only sets a navigation target for later handling. The key is consumed even when
            // there is no next episode.
            nextEpisodeSelection(currentSelection(state) ?: request.selection, qualityPriority)
                ?.let { setNavigationTarget(navigationState, it) }
            return true
        }

        android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
            // Previous plays the episode immediately through playSelection, which also persists
            // the current one. The key is consumed even when there is no previous episode.
            previousEpisodeSelection(currentSelection(state) ?: request.selection, qualityPriority)?.let {
                playSelection(
                    map = map,
                    request = request,
                    preferences = preferences,
                    state = state,
                    tracker = tracker,
                    player = player,
                    onProgress = onProgress,
                    persistedKeyState = persistedKeyState,
                    trackPickerState = trackPickerState,
                    episodePickerState = episodePickerState,
                    pendingState = pendingState,
                    navigationState = navigationState,
                    selection = it,
                )
            }
            return true
        }

        else -> Unit
    }
    // Keys not listed are left unhandled.
    return false
}

private fun handleBack(
    onBack: (Long?) -> Unit,
    episodePickerState: MutableState<Boolean>,
    trackPickerState: MutableState<Boolean>,
    currentState: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    player: ExoPlayer,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
) {
    // Back closes the episode picker first, then the track picker. Only when neither is open does
    // it save progress and leave.
    if (episodePickerShown(episodePickerState)) {
        setEpisodePickerShown(episodePickerState, false)
    } else if (trackPickerShown(trackPickerState)) {
        setTrackPickerShown(trackPickerState, false)
    } else {
        persist(
            state = currentState,
            request = request,
            tracker = tracker,
            player = player,
            map = map,
            onProgress = onProgress,
            persistedKeyState = persistedKeyState,
        )
        // Passes null when no selection is set.
        onBack(currentSelection(currentState)?.postId)
    }
}

/**
 * Example: postId 12, season 1, blank episodeKey, episodeNo 3, version 2, blank reset id gives
 * "12:1:3:2:". A new progressResetId produces a fresh key, so earlier saved positions no longer
 * match.
 */
private fun progressKey(selection: PlaybackSelection): String =
    "${selection.postId}:${selection.seasonNo}:${selection.episodeKey.ifBlank { selection.episodeNo.toString() }}:${selection.versionNo}:${selection.progressResetId}"

// Saves only the selection whose key matches persistedKeyState; an episode already marked
// completed in the request stays completed unless its progress was reset.
private fun persist(
    state: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    player: ExoPlayer,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
    completed: Boolean = false,
) {
    val selection = currentSelection(state) ?: return
    val key = progressKey(selection)
    // Nothing is saved unless persistedKeyState already holds this selection's key.
    if (persistedKey(persistedKeyState) != key) return
    // Completion from the request only counts while progressResetId is blank. After a reset, the
    // episode can be saved as unfinished again.
    val alreadyCompleted = selection.progressResetId.isBlank() &&
        request.progress.any {
            it.postId == selection.postId && it.completed &&
                matchesEpisode(it, selection.season, selection.episode, selection.versionNo)
        }
    // capture may return null. In that case neither the map nor onProgress is updated.
    val snapshot = tracker.capture(key, player.currentPosition, player.duration, completed || alreadyCompleted)
        ?: return
    // The map entry shares the key format used by playSelection, so reopening this episode in the
    // same session resumes here.
    map[key] = snapshot.positionMs
    onProgress(selection, snapshot.positionMs, snapshot.durationMs, snapshot.completed)
}

private fun currentSelection(state: MutableState<PlaybackSelection?>): PlaybackSelection? {
    return state.value
}

private fun trackPickerShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setTrackPickerShown(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun episodePickerShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEpisodePickerShown(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun infoShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setInfoShown(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun navigationTarget(state: MutableState<PlaybackSelection?>): PlaybackSelection? {
    return state.value
}

private fun pendingSelection(state: MutableState<PlaybackSelection?>): PlaybackSelection? {
    return state.value
}

private fun selectedIndex(state: MutableState<Int>): Int {
    return state.value
}

private fun setSelectedIndex(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun subtitleLabel(state: MutableState<String>): String {
    return state.value
}

private fun audioLabel(state: MutableState<String>): String {
    return state.value
}

private fun qualityLabel(state: MutableState<String>): String {
    return state.value
}

private fun speedLabel(state: MutableState<String>): String {
    return state.value
}

private fun subtitleMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSubtitleMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun audioMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAudioMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun volumeLevel(state: MutableState<Int>): Int {
    return state.value
}

private fun setVolumeLevel(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun displayedVolume(state: MutableState<Int>): Int {
    return state.value
}

private fun setDisplayedVolume(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun episodeTitle(state: MutableState<String>): String {
    return state.value
}

private fun watchPosition(state: MutableState<Long>): Long {
    return state.value
}

private fun setWatchPosition(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

private fun resumePosition(state: MutableState<Long>): Long {
    return state.value
}

private fun setResumePosition(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

private fun persistedKey(state: MutableState<String>): String {
    return state.value
}

private fun applyVolume(
    maxVolume: Int,
    manager: AudioManager,
    player: ExoPlayer,
    preferences: android.content.SharedPreferences,
    state: MutableState<Int>,
    percent: Int,
) {
    // The stored level is the clamped percentage, not the raw input.
    setVolumeLevel(state, percent.coerceIn(0, 100))
    // Example: 50% with maxVolume 15 gives 7, since 7.5 is truncated.
    val volume = ((volumeLevel(state) / 100f) * maxVolume).toInt().coerceIn(0, maxVolume)
    // Flags 0 change the stream volume without asking for the system volume UI.
    manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    // Player gain stays at full, so loudness is set only by the stream volume.
    player.volume = 1f
    // The "volume_percent" preference is removed each time, so it is not kept across launches.
    preferences.edit().remove("volume_percent").apply()
}
