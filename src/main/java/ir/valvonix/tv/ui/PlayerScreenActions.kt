/*
 * Runs the player screen's actions outside composition: saving watch progress per episode,
 * switching selections, handling remote keys and Back, and building a Media3 PlayerView with
 * custom controls. Progress flows through persist. It reads the current selection from a
 * MutableState and keys it with progressKey. It saves only when that key equals persistedKeyState,
 * takes a snapshot from the tracker, stores the position in the shared map and reports it through
 * onProgress. Episode and quality switches go through applySelected, which persists the outgoing
 * selection before replacing it. The same state objects, map and tracker are handed to every entry
 * point, so the view callbacks, key handler and lifecycle observer all share one state.
 */
package ir.valvonix.tv.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.matchesEpisode

// This file is the state-passing half of the player screen. It holds the state accessors,
// progress persistence, volume handling, the lifecycle observer, remote key handling, the
// View-based PlayerView with its extra controls, and the panel callbacks. Members used here but
// declared in PlayerScreen.kt:
//   internal fun previousEpisodeSelection(current: PlaybackSelection, qualityPriority: List<String>): PlaybackSelection?
//   internal fun nextEpisodeSelection(current: PlaybackSelection, qualityPriority: List<String>): PlaybackSelection?
//   internal fun setCurrentSelection(state: MutableState<PlaybackSelection?>, value: PlaybackSelection)
//   internal fun setNavigationTarget(state: MutableState<PlaybackSelection?>, value: PlaybackSelection?)
//   internal fun setPendingSelection(state: MutableState<PlaybackSelection?>, value: PlaybackSelection?)
//   internal fun progressPercent(progress: WatchProgress?): Int

internal fun DisposableEffectScope.lifecycleEffect(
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
    // Every lifecycle event is forwarded unfiltered; onLifecycleEvent itself decides which event
    // matters.
    val observer = LifecycleEventObserver { eventOwner, event ->
        onLifecycleEvent(player, view, state, request, tracker, map, onProgress, persistedKeyState, eventOwner, event)
    }
    // The observer lives only while the effect is active; the onDispose result removes it, so a
    // disposed screen stops receiving ON_STOP and no longer pauses or saves through this player.
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Saves progress, pauses and releases the screen-on flag when the owner stops; every other event
 * is ignored.
 */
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
    // Only ON_STOP acts, so events such as ON_PAUSE leave playback running.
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
    // Pausing comes after persist, so the saved position is the one the player reported when the
    // screen stopped.
    player.pause()
    // With keepScreenOn cleared, the display may turn off while the player is stopped.
    view.keepScreenOn = false
}

/**
 * Replaces the playing selection. persist reads the selection from state, so it must run before
 * setCurrentSelection. Swapping the two would save the old player position under the new
 * selection, or skip saving when the keys differ. The new choice is then remembered per post in
 * preferences.
 */
internal fun applySelected(
    preferences: android.content.SharedPreferences,
    state: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    player: ExoPlayer,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
    showOptionsState: MutableState<Boolean>,
    showQualityState: MutableState<Boolean>,
    pendingResumeState: MutableState<PlaybackSelection?>,
    selection: PlaybackSelection,
) {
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
    // Keys are prefixed with postId, so each post keeps its own last season, episode, episode key
    // and version. Example: postId 42 in season 2 writes "42_season" = 2. apply() writes in the
    // background without blocking.
    preferences
        .edit()
        .putInt("${selection.postId}_season", selection.seasonNo)
        .putInt("${selection.postId}_episode", selection.episodeNo)
        .putString("${selection.postId}_episode_key", selection.episodeKey)
        .putInt("${selection.postId}_version", selection.versionNo)
        .apply()
    setOptionsShown(showOptionsState, false)
    setQualityShown(showQualityState, false)
    // Switching selection closes both panels and clears any pending resume.
    setPendingSelection(pendingResumeState, null)
}

/**
 * Starts a selection at the best known position. The in-session map is checked first, then a
 * request.progress entry for the same post and episode, then the selection's own startPositionMs.
 * The result is never below zero.
 */
internal fun playSelection(
    map: MutableMap<String, Long>,
    request: PlayerRequest,
    preferences: android.content.SharedPreferences,
    state: MutableState<PlaybackSelection?>,
    tracker: PlaybackProgressTracker,
    player: ExoPlayer,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
    showOptionsState: MutableState<Boolean>,
    showQualityState: MutableState<Boolean>,
    pendingResumeState: MutableState<PlaybackSelection?>,
    pendingNextState: MutableState<PlaybackSelection?>,
    selection: PlaybackSelection,
) {
    // The key includes progressResetId, so after a reset the map has no entry for the new key and
    // the search falls through to the next sources.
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
        showOptionsState = showOptionsState,
        showQualityState = showQualityState,
        pendingResumeState = pendingResumeState,
        selection = selection.copy(
            startPositionMs = (
                map[key]
                    ?: request.progress.firstOrNull {
                        // Example: no map entry and a matching progress entry at 120_000 gives a
                        // start of 120_000. A map entry of 300_000 wins over it, since the map
                        // holds positions saved during this session.
                        it.postId == selection.postId &&
                            it.matchesEpisode(selection.season, selection.episode, selection.versionNo)
                    }?.positionMs
                    ?: selection.startPositionMs
            ).coerceAtLeast(0L),
        ),
    )
    // Clears any queued next-episode target, so an earlier next request is not acted on after this
    // selection has started.
    setNavigationTarget(pendingNextState, null)
}

// 15 s ahead, bounded by the duration once it is known. Example: position 50_000 and duration
// 60_000 give 60_000, not 65_000.
internal fun forwardSeekPosition(player: ExoPlayer): Long =
    (player.currentPosition + 15_000L).coerceAtMost(player.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE)

/**
 * Returns true when the key was consumed. D-pad center, enter, left and right act only while no
 * controls or panels are shown. Media keys always act. Previous plays at once through
 * playSelection, while next only records a target in pendingNextState.
 */
internal fun handleRemoteKey(
    player: ExoPlayer,
    request: PlayerRequest,
    qualityPriority: List<String>,
    state: MutableState<PlaybackSelection?>,
    pendingNextState: MutableState<PlaybackSelection?>,
    map: MutableMap<String, Long>,
    preferences: android.content.SharedPreferences,
    tracker: PlaybackProgressTracker,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
    showOptionsState: MutableState<Boolean>,
    showQualityState: MutableState<Boolean>,
    pendingResumeState: MutableState<PlaybackSelection?>,
    showControlsState: MutableState<Boolean>,
    event: android.view.KeyEvent,
): Boolean {
    // Only ACTION_DOWN is handled, so the matching key-up is not consumed and does not act twice.
    // A held key repeats ACTION_DOWN, so holding left seeks back again and again.
    if (event.action != android.view.KeyEvent.ACTION_DOWN) return false
    when (event.keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        android.view.KeyEvent.KEYCODE_ENTER,
        -> {
            // While the controls or a panel are shown, return false so the key reaches the focused UI
            // instead of toggling playback.
            if (controlsShown(showControlsState) || optionsShown(showOptionsState) || qualityShown(showQualityState)) {
                return false
            }
            // Toggles from the player's current isPlaying, so the same key both starts and stops
            // playback.
            if (player.isPlaying) player.pause() else player.play()
            return true
        }

        // The same guard as center: while controls are visible, left moves focus instead of
        // seeking.
        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
            if (controlsShown(showControlsState) || optionsShown(showOptionsState) || qualityShown(showQualityState)) {
                return false
            }
            // 15 s back, clamped at zero. Example: position 10_000 seeks to 0 rather than -5_000.
            player.seekTo((player.currentPosition - 15_000L).coerceAtLeast(0L))
            return true
        }

        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (controlsShown(showControlsState) || optionsShown(showOptionsState) || qualityShown(showQualityState)) {
                return false
            }
            // Seeks by the shared forward rule, so the target never passes a known duration.
            player.seekTo(forwardSeekPosition(player))
            return true
        }

        // Media keys act even when the controls or a panel are shown, unlike the D-pad keys above.
        android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
            // Rewind uses the same 15 s step and zero floor as D-pad left.
            player.seekTo((player.currentPosition - 15_000L).coerceAtLeast(0L))
            return true
        }

        android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
            player.seekTo(forwardSeekPosition(player))
            return true
        }

        // Play and pause are explicit and idempotent: pressing play while playing changes nothing.
        android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
            player.play()
            return true
        }

        android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
            player.pause()
            return true
        }

        // The headset hook button is treated as a play/pause toggle.
        android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        android.view.KeyEvent.KEYCODE_HEADSETHOOK,
        -> {
            if (player.isPlaying) player.pause() else player.play()
            return true
        }

        // Next is not played here; the target is left in pendingNextState. When there is no next
        // episode, nothing changes, but the key is still consumed.
        android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> {
            nextEpisodeSelection(currentSelection(state) ?: request.selection, qualityPriority)
                ?.let { setNavigationTarget(pendingNextState, it) }
            return true
        }

        // Falls back to request.selection when no selection has been set yet. The previous episode
        // starts immediately, resuming from its known position.
        android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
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
                    showOptionsState = showOptionsState,
                    showQualityState = showQualityState,
                    pendingResumeState = pendingResumeState,
                    pendingNextState = pendingNextState,
                    selection = it,
                )
            }
            // Consumed even when no previous episode exists, so the key is not passed on to other
            // handlers.
            return true
        }

        else -> Unit
    }
    // Any other key, such as Back or volume, returns false and is left to the system or the
    // focused view.
    return false
}

/**
 * One press closes at most one panel. Only a press with both panels closed saves progress and
 * calls onBack.
 */
internal fun handleBack(
    onBack: (Long) -> Unit,
    showQualityState: MutableState<Boolean>,
    showOptionsState: MutableState<Boolean>,
    currentState: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    player: ExoPlayer,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
) {
    // Back closes the quality panel first, then the options panel. Only when neither is open does
    // it save progress and leave.
    if (qualityShown(showQualityState)) {
        setQualityShown(showQualityState, false)
    } else if (optionsShown(showOptionsState)) {
        setOptionsShown(showOptionsState, false)
    } else {
        // Progress is saved before onBack, while the player still reports the position for the
        // current selection.
        persist(
            state = currentState,
            request = request,
            tracker = tracker,
            player = player,
            map = map,
            onProgress = onProgress,
            persistedKeyState = persistedKeyState,
        )
        // Falls back to the request's post when no selection is set.
        onBack((currentSelection(currentState) ?: request.selection).postId)
    }
}

/**
 * Example: postId 7, season 1, blank episodeKey, episodeNo 3, version 2 and a blank reset id give
 * "7:1:3:2:". A non-blank episodeKey takes the place of the number. Quality is not part of the
 * key, so switching quality keeps the same key.
 */
internal fun progressKey(selection: PlaybackSelection): String =
    "${selection.postId}:${selection.seasonNo}:${selection.episodeKey.ifBlank { selection.episodeNo.toString() }}:${selection.versionNo}:${selection.progressResetId}"

// Saves only the selection whose key matches persistedKeyState; an episode already marked
// completed in the request stays completed unless its progress was reset.
internal fun persist(
    state: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    tracker: PlaybackProgressTracker,
    player: ExoPlayer,
    map: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    persistedKeyState: MutableState<String>,
    completed: Boolean = false,
) {
    // With no selection in state there is nothing to attribute the position to, so nothing is
    // saved.
    val selection = currentSelection(state) ?: return
    val key = progressKey(selection)
    // persistedKeyState is passed in as loadedProgressKey. When it names a different selection,
    // the save is skipped, so this player position is not stored under this key.
    if (persistedKey(persistedKeyState) != key) return
    // A blank progressResetId lets an earlier completed flag carry over. A reset selection ignores
    // completed flags from the request.
    val alreadyCompleted = selection.progressResetId.isBlank() &&
        request.progress.any {
            it.postId == selection.postId && it.completed &&
                it.matchesEpisode(selection.season, selection.episode, selection.versionNo)
        }
    // The tracker gets the key, raw position, duration and combined completion flag. When it
    // returns null, nothing is stored or reported.
    val snapshot = tracker.capture(key, player.currentPosition, player.duration, completed || alreadyCompleted)
        ?: return
    // The map is updated before onProgress, so a later playSelection in the same session resumes
    // from this position.
    map[key] = snapshot.positionMs
    onProgress(selection, snapshot.positionMs, snapshot.durationMs, snapshot.completed)
}

/**
 * These one-line accessors read or write a MutableState's value. A write is a normal Compose state
 * write, so composables that read the state recompose.
 */
private fun currentSelection(state: MutableState<PlaybackSelection?>): PlaybackSelection? {
    return state.value
}

private fun optionsShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOptionsShown(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun qualityShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setQualityShown(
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

private fun controlsShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setControlsShown(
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

/**
 * Returns the key persist compares against before saving.
 */
private fun persistedKey(state: MutableState<String>): String {
    return state.value
}

/**
 * Sets the system music stream from a percent. Example: maxVolume 15 and percent 47 give (0.47 ×
 * 15) = 7.05, truncated to index 7. The player's own gain stays at full, so loudness comes only
 * from the stream volume.
 */
internal fun applyVolume(
    maxVolume: Int,
    manager: AudioManager,
    player: ExoPlayer,
    preferences: android.content.SharedPreferences,
    state: MutableState<Int>,
    percent: Int,
) {
    // Out-of-range input is clamped before it is stored: 110 becomes 100, and -5 becomes 0.
    setVolumeLevel(state, percent.coerceIn(0, 100))
    // toInt truncates, so a small percent can map to index 0. The second clamp keeps the index
    // within 0..maxVolume.
    val volume = ((volumeLevel(state) / 100f) * maxVolume).toInt().coerceIn(0, maxVolume)
    // Flags 0 change the stream without showing the system volume panel or playing a sound.
    manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    // The player's gain is reset to full on every change, so the two levels never stack.
    player.volume = 1f
    // Deletes any stored volume_percent entry; this function writes no level to preferences.
    preferences.edit().remove("volume_percent").apply()
}

// Builds the PlayerView and wires its transport buttons, remote keys and extra controls.
internal fun createPlayerView(
    player: ExoPlayer,
    request: PlayerRequest,
    qualityPriority: List<String>,
    currentSelectionState: MutableState<PlaybackSelection?>,
    rememberedPositions: MutableMap<String, Long>,
    preferences: SharedPreferences,
    progressTracker: PlaybackProgressTracker,
    onPersistProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    loadedProgressKey: MutableState<String>,
    settingsOpen: MutableState<Boolean>,
    qualityOpen: MutableState<Boolean>,
    pendingResume: MutableState<PlaybackSelection?>,
    pendingEpisode: MutableState<PlaybackSelection?>,
    showControls: MutableState<Boolean>,
    context: Context,
    isCompact: Boolean,
    onOpenExternalPlayer: ((PlaybackSelection) -> Unit)?,
    selection: PlaybackSelection,
    fillVideo: MutableState<Boolean>,
    dlnaVisible: MutableState<Boolean>,
    volumeLevel: MutableState<Int>,
    maxVolume: Int,
    audioManager: AudioManager,
    playbackPreferences: SharedPreferences,
    viewContext: Context,
): PlayerView {
    // Builds the view with the default controller, then swaps the built-in settings button for the
    // app's own buttons. Transport buttons and the time bar are restyled, and controller
    // visibility is mirrored into showControls.
    return PlayerView(viewContext).apply {
        // Qualified with this@apply because the parameter named player shadows the view's own
        // player property.
        this@apply.player = player
        useController = true
        // The controller hides after 5 s without interaction.
        setControllerShowTimeoutMs(5_000)

        // Configured once at build time; PlayerScreenListener repeats this after player events.
        refreshTransportButtons(
            request, qualityPriority, currentSelectionState, rememberedPositions, preferences, progressTracker, player, onPersistProgress,
            loadedProgressKey, settingsOpen, qualityOpen, pendingResume, pendingEpisode, this,
        )

        // The controller updates its buttons on player events, so the enabled state,
        // focusability and click actions are re-applied after each batch of them.
        player.addListener(
            PlayerScreenListener(
                this, request, qualityPriority, currentSelectionState, rememberedPositions, preferences, progressTracker, player,
                onPersistProgress, loadedProgressKey, settingsOpen, qualityOpen, pendingResume, pendingEpisode,
            )
        )

        // The view takes focus so that D-pad key events reach its controls. The player's own key
        // handling runs once, through PlayerRemoteKeyBridge and handleRemoteKey.
        isFocusable = true
        // Focus goes to the view so D-pad events are delivered to it at once.
        requestFocus()

        // The built-in settings button is replaced by the app's own controls.
        findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.let { settings ->
            val parent = settings.parent as? ViewGroup
            // Index -1 means the settings view has no parent; the block then leaves the layout
            // unchanged.
            val index = parent?.indexOfChild(settings) ?: -1
            if (parent != null && index >= 0) {
                // density converts dp to pixels. Example: density 2.0 makes the 168 dp settings
                // button 336 px wide.
                val density = resources.displayMetrics.density
                // The settings button takes over the built-in view's layout params object,
                // widened. Its height and any layout rules stay as they were.
                val settingsLayoutParams = settings.layoutParams
                settingsLayoutParams.width = (168 * density).toInt()
                val settingsButton = Button(context).apply {
                    // The longer label is used when the post's playback lists any seasons; with no
                    // playback or no seasons, the short label is used.
                    text = if (selection.detail.playback?.seasons.orEmpty().isNotEmpty()) "نسخه، فصل و قسمت" else "نسخه"
                    textSize = 12f
                    isAllCaps = false
                    setTextColor(Color.WHITE)
                    backgroundTintList = ColorStateList.valueOf(Color.rgb(55, 55, 55))
                    layoutParams = settingsLayoutParams
                    isFocusable = true
                    contentDescription = text
                    // Focus turns the background orange with black text. Losing focus restores
                    // grey with white text.
                    setOnFocusChangeListener { view, hasFocus ->
                        (view as Button).backgroundTintList = ColorStateList.valueOf(
                            if (hasFocus) Color.rgb(255, 122, 0) else Color.rgb(55, 55, 55)
                        )
                        view.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
                    }
                    // Clicking only sets settingsOpen; the options panel is driven by that state.
                    setOnClickListener { settingsOpen.value = true }
                }
                // The built-in settings view is removed, and the new controls are inserted
                // starting at its slot.
                parent.removeViewAt(index)
                // The compact layout gets fill, cast, external player, TV, quality and settings
                // buttons. The other layout gets two volume buttons, fill and settings.
                if (isCompact) {
                    var controlIndex = index
                    // Inserts at the running position, clamped to the current child count.
                    fun addControl(control: View) {
                        // controlIndex advances after each insert to keep the order. minOf caps it
                        // at childCount, because addView rejects an index past the end.
                        parent.addView(control, minOf(controlIndex, parent.childCount))
                        controlIndex++
                    }
                    addControl(fillButton(context, density, settings, fillVideo))
                    // The cast button is skipped when castButton returns null.
                    castButton(context, density, settings)?.let { addControl(it) }
                    // The external player button appears only when a callback is supplied.
                    if (onOpenExternalPlayer != null) {
                        addControl(
                            externalPlayerButton(
                                context = context,
                                density = density,
                                template = settings,
                                request = request,
                                player = player,
                                onOpenExternalPlayer = onOpenExternalPlayer,
                                currentSelectionState = currentSelectionState,
                                progressTracker = progressTracker,
                                rememberedPositions = rememberedPositions,
                                onPersistProgress = onPersistProgress,
                                loadedProgressKey = loadedProgressKey,
                            )
                        )
                    }
                    addControl(tvButton(context, density, settings, dlnaVisible))
                    addControl(qualityButton(context, request, density, settings, currentSelectionState, qualityOpen))
                    addControl(settingsButton)
                } else {
                    // The two volume buttons step the level by -10 and +10 percent.
                    parent.addView(
                        volumeButton(context, density, settings, volumeLevel, maxVolume, audioManager, player, playbackPreferences, "🔉", -10),
                        index,
                    )
                    parent.addView(
                        volumeButton(context, density, settings, volumeLevel, maxVolume, audioManager, player, playbackPreferences, "🔊", 10),
                        index + 1,
                    )
                    parent.addView(
                        fillButton(context, density, settings, fillVideo),
                        index + 2,
                    )
                    parent.addView(settingsButton, index + 3)
                }
            }
        }

        // The as? cast skips recoloring when the progress view is not a DefaultTimeBar.
        findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.let { view ->
            (view as? DefaultTimeBar)?.apply {
                setPlayedColor(Color.rgb(255, 122, 0))
                setScrubberColor(Color.rgb(255, 122, 0))
                setBufferedColor(Color.rgb(255, 190, 120))
            }
        }
        // showControls tracks the controller. handleRemoteKey checks it, so D-pad keys reach the
        // controls while they are shown.
        setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            showControls.value = visibility == View.VISIBLE
        })
    }
}

// Enables prev and next as episode buttons and adds the focus highlight to the transport
// buttons; run again after player events, because the controller resets them.
internal fun refreshTransportButtons(
    request: PlayerRequest,
    qualityPriority: List<String>,
    currentSelectionState: MutableState<PlaybackSelection?>,
    rememberedPositions: MutableMap<String, Long>,
    preferences: SharedPreferences,
    progressTracker: PlaybackProgressTracker,
    player: ExoPlayer,
    onPersistProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    loadedProgressKey: MutableState<String>,
    settingsOpen: MutableState<Boolean>,
    qualityOpen: MutableState<Boolean>,
    pendingResume: MutableState<PlaybackSelection?>,
    pendingEpisode: MutableState<PlaybackSelection?>,
    playerView: PlayerView,
): Unit = with(playerView) {
    // Each button is forced enabled and fully opaque, because prev and next stand for episodes
    // here. The click listener replaces the controller's own action for that button.
    fun configureTransportButton(id: Int, action: () -> Unit) {
        findViewById<View>(id)?.apply {
            isEnabled = true
            alpha = 1f
            isFocusable = true
            setOnClickListener { action() }
            // The same orange highlight and black icon tint as the other focused controls;
            // unfocused buttons return to transparent with a white icon.
            setOnFocusChangeListener { view, hasFocus ->
                view.setBackgroundColor(if (hasFocus) Color.rgb(255, 122, 0) else Color.TRANSPARENT)
                (view as? ImageButton)?.setColorFilter(
                    if (hasFocus) Color.BLACK else Color.WHITE
                )
            }
        }
    }

    // Previous starts the episode immediately, like KEYCODE_MEDIA_PREVIOUS, using the remembered
    // or saved position.
    configureTransportButton(androidx.media3.ui.R.id.exo_prev) {
        val active = currentSelectionState.value ?: request.selection
        previousEpisodeSelection(active, qualityPriority)?.let {
            playSelection(
                rememberedPositions,
                request,
                preferences,
                currentSelectionState,
                progressTracker,
                player,
                onPersistProgress,
                loadedProgressKey,
                settingsOpen,
                qualityOpen,
                pendingResume,
                pendingEpisode,
                it,
            )
        }
    }
    // Next only queues the episode in pendingEpisode, like KEYCODE_MEDIA_NEXT. Nothing happens
    // when there is no next episode.
    configureTransportButton(androidx.media3.ui.R.id.exo_next) {
        val active = currentSelectionState.value ?: request.selection
        nextEpisodeSelection(active, qualityPriority)?.let { pendingEpisode.value = it }
    }
    // Play/pause, rewind and fast-forward keep the controller's click handling; only focusability
    // and the highlight are added.
    listOf(
        androidx.media3.ui.R.id.exo_play_pause,
        androidx.media3.ui.R.id.exo_rew,
        androidx.media3.ui.R.id.exo_ffwd,
    ).forEach { id ->
        findViewById<View>(id)?.apply {
            isFocusable = true
            setOnFocusChangeListener { view, hasFocus ->
                view.setBackgroundColor(if (hasFocus) Color.rgb(255, 122, 0) else Color.TRANSPARENT)
                (view as? ImageButton)?.setColorFilter(
                    if (hasFocus) Color.BLACK else Color.WHITE
                )
            }
        }
    }
}

/**
 * Opens the quality panel. The label is the selection's quality label, else its quality string,
 * else a default text. It uses the current selection, falling back to the request's.
 */
private fun qualityButton(context: Context, request: PlayerRequest, density: Float, template: View, currentSelectionState: MutableState<PlaybackSelection?>, qualityOpen: MutableState<Boolean>): Button = Button(context).apply {
    // The tag lets playerViewUpdate find this button and refresh its label after a quality change.
    tag = "ef_quality_button"
    text = (currentSelectionState.value ?: request.selection).quality.label.ifBlank { (currentSelectionState.value ?: request.selection).quality.quality }.ifBlank { "کیفیت" }
    textSize = 11f
    isAllCaps = false
    contentDescription = "تغییر کیفیت پخش"
    setTextColor(Color.WHITE)
    backgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(55, 55, 55))
    // 92 dp wide, and as tall as the built-in settings view it replaces.
    layoutParams = android.view.ViewGroup.LayoutParams((92 * density).toInt(), template.layoutParams.height)
    isFocusable = true
    setOnFocusChangeListener { view, hasFocus ->
        (view as Button).backgroundTintList = android.content.res.ColorStateList.valueOf(
            if (hasFocus) Color.rgb(255, 122, 0) else Color.rgb(55, 55, 55)
        )
        view.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
    }
    setOnClickListener { qualityOpen.value = true }
}

/**
 * Steps the volume by value, which may be negative. Example: level 50 with -10 becomes 40, and
 * level 95 with +10 is clamped to 100. The toast then shows the stored, clamped level.
 */
private fun volumeButton(context: Context, density: Float, template: View, volumeLevel: MutableState<Int>, maxVolume: Int, audioManager: AudioManager, player: ExoPlayer, preferences: SharedPreferences, label: String, value: Int): Button = Button(context).apply {
    text = label
    textSize = 11f
    isAllCaps = false
    setTextColor(Color.WHITE)
    backgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(55, 55, 55))
    layoutParams = android.view.ViewGroup.LayoutParams((82 * density).toInt(), template.layoutParams.height)
    isFocusable = true
    setOnFocusChangeListener { view, hasFocus ->
        (view as Button).backgroundTintList = android.content.res.ColorStateList.valueOf(
            if (hasFocus) Color.rgb(255, 122, 0) else Color.rgb(55, 55, 55)
        )
        view.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
    }
    setOnClickListener {
        applyVolume(maxVolume, audioManager, player, preferences, volumeLevel, volumeLevel.value + value)
        Toast.makeText(context, "میزان صدا: ${volumeLevel.value}٪", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Toggles fillVideo on each click. playerViewUpdate turns true into ZOOM and false into FIT. The
 * toast text follows the new value.
 */
private fun fillButton(
    context: Context,
    density: Float,
    template: View,
    fillVideo: MutableState<Boolean>,
): Button = Button(context).apply {
    text = "⛶"
    textSize = 20f
    isAllCaps = false
    contentDescription = "پر کردن تصویر"
    setTextColor(Color.WHITE)
    backgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(55, 55, 55))
    layoutParams = android.view.ViewGroup.LayoutParams((72 * density).toInt(), template.layoutParams.height)
    isFocusable = true
    setOnFocusChangeListener { view, hasFocus ->
        (view as Button).backgroundTintList = android.content.res.ColorStateList.valueOf(
            if (hasFocus) Color.rgb(255, 122, 0) else Color.rgb(55, 55, 55)
        )
        view.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
    }
    setOnClickListener {
        fillVideo.value = !fillVideo.value
        Toast.makeText(
            context,
            if (fillVideo.value) "تصویر پر شد" else "اندازه عادی تصویر",
            Toast.LENGTH_SHORT,
        ).show()
    }
}

/**
 * Only sets dlnaVisible to true; clicking again while it is already true changes nothing.
 */
private fun tvButton(
    context: Context,
    density: Float,
    template: View,
    dlnaVisible: MutableState<Boolean>,
): Button = Button(context).apply {
    text = "TV"
    textSize = 12f
    isAllCaps = false
    contentDescription = "پخش روی تلویزیون Samsung یا LG"
    setTextColor(Color.WHITE)
    backgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(55, 55, 55))
    layoutParams = android.view.ViewGroup.LayoutParams((72 * density).toInt(), template.layoutParams.height)
    setOnClickListener { dlnaVisible.value = true }
}

/**
 * Returns null when Play Services are missing or setup throws, so the caller adds no button.
 * CastButtonFactory connects the button to the Cast framework's route selector.
 */
private fun castButton(context: Context, density: Float, template: View): MediaRouteButton? {
    // Cast needs Google Play Services; without them no button is added.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) return null
    return runCatching {
        MediaRouteButton(context).apply {
            contentDescription = "پخش با Google Cast"
            layoutParams = android.view.ViewGroup.LayoutParams((72 * density).toInt(), template.layoutParams.height)
            CastButtonFactory.setUpMediaRouteButton(context.applicationContext, this)
        }
    }.getOrElse { null }
}

/**
 * Hands playback to an external player at the current position. Progress is saved first when
 * possible, and this player pauses so both do not play at once.
 */
private fun externalPlayerButton(
    context: Context,
    density: Float,
    template: View,
    request: PlayerRequest,
    player: ExoPlayer,
    onOpenExternalPlayer: ((PlaybackSelection) -> Unit)?,
    currentSelectionState: MutableState<PlaybackSelection?>,
    progressTracker: PlaybackProgressTracker,
    rememberedPositions: MutableMap<String, Long>,
    onPersistProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    loadedProgressKey: MutableState<String>,
): Button = Button(context).apply {
    text = "APP"
    textSize = 10f
    isAllCaps = false
    contentDescription = "ادامه پخش با پلیر دیگر"
    setTextColor(Color.WHITE)
    backgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(55, 55, 55))
    layoutParams = android.view.ViewGroup.LayoutParams((72 * density).toInt(), template.layoutParams.height)
    setOnClickListener {
        val selection = currentSelectionState.value ?: request.selection
        // The position is captured before pausing and clamped at zero, so the handoff starts where
        // the user was.
        val position = player.currentPosition.coerceAtLeast(0L)
        // C.TIME_UNSET is negative and becomes 0 here. Progress is therefore saved only once a
        // real duration is known.
        if (player.duration.coerceAtLeast(0L) > 0L) {
            persist(currentSelectionState, request, progressTracker, player, rememberedPositions, onPersistProgress, loadedProgressKey)
        }
        player.pause()
        // The callback gets a copy of the selection starting at the captured position; the
        // selection in state is unchanged.
        onOpenExternalPlayer?.invoke(selection.copy(startPositionMs = position))
    }
}

/**
 * Re-applies state-driven settings to an existing view: player binding, quality label, resize mode
 * and subtitle style. Because it reads the states each time, changes in them reach the view when
 * it runs.
 */
internal fun playerViewUpdate(
    player: ExoPlayer,
    request: PlayerRequest,
    currentSelection: MutableState<PlaybackSelection?>,
    fillResize: MutableState<Boolean>,
    subtitleSize: MutableState<String>,
    subtitleColor: MutableState<String>,
    subtitleBackground: MutableState<String>,
    view: PlayerView
) {
    view.player = player
    // Uses the same fallback order as qualityButton: label, then quality string, then a default
    // text. The request's quality is used when no selection is set.
    view.findViewWithTag<Button>("ef_quality_button")?.text = currentSelection.value?.quality?.label?.ifBlank { currentSelection.value?.quality?.quality ?: request.selection.quality.quality }?.ifBlank { "کیفیت" } ?: request.selection.quality.label.ifBlank { request.selection.quality.quality }.ifBlank { "کیفیت" }
    // ZOOM crops the video to fill the view; FIT keeps the whole frame, with bars where the aspect
    // ratios differ.
    view.resizeMode = if (fillResize.value) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    // Sizes are fractions of the view height. "small" is 0.040 and "large" is 0.068. Any other
    // value gets 0.0533, the Media3 default fraction.
    view.subtitleView?.setFractionalTextSize(when (subtitleSize.value) { "small" -> 0.040f; "large" -> 0.068f; else -> 0.0533f })
    // The text is yellow, light green or white. "black" adds a semi-opaque background with alpha
    // 190, and "shadow" adds a drop-shadow edge. Other values draw plain text with no window
    // color.
    view.subtitleView?.setStyle(CaptionStyleCompat(when (subtitleColor.value) { "yellow" -> Color.YELLOW; "green" -> Color.rgb(128, 255, 128); else -> Color.WHITE }, if (subtitleBackground.value == "black") Color.argb(190, 0, 0, 0) else Color.TRANSPARENT, Color.TRANSPARENT, if (subtitleBackground.value == "shadow") CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW else CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK, null))
}

/**
 * Clears the selection before pausing, so a persist that runs afterwards finds no selection and
 * saves nothing.
 */
private fun pauseAndClear(player: ExoPlayer, currentSelection: MutableState<PlaybackSelection?>) {
    currentSelection.value = null
    player.pause()
}

internal fun onBackToPost(
    onExit: (Long) -> Unit,
    selection: PlaybackSelection,
    currentSelection: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    progressTracker: PlaybackProgressTracker,
    player: ExoPlayer,
    savedPositions: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    loadedProgressKey: MutableState<String>
) {
    // Progress for the current selection is saved before leaving for the post, while the player
    // still reports its position.
    persist(currentSelection, request, progressTracker, player, savedPositions, onProgress, loadedProgressKey)
    // Exits with the postId of the selection passed in, not the one in state.
    onExit(selection.postId)
}

/**
 * Switches quality for the current episode, keeping its position. The quality panel closes either
 * way.
 */
internal fun onQualityPicked(
    request: PlayerRequest,
    player: ExoPlayer,
    currentSelection: MutableState<PlaybackSelection?>,
    showQualityState: MutableState<Boolean>,
    prefs: SharedPreferences,
    progressTracker: PlaybackProgressTracker,
    savedPositions: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    loadedProgressKey: MutableState<String>,
    showOptionsState: MutableState<Boolean>,
    pendingResumeState: MutableState<PlaybackSelection?>,
    quality: MediaQuality
) {
    // Falls back to request.selection when no selection has been set yet.
    val selected = currentSelection.value ?: request.selection
    // Picking the quality already playing reloads nothing and only closes the quality panel.
    if (quality.url == selected.quality.url) {
        showQualityState.value = false
    } else {
        // Only the quality and start position change. progressKey ignores quality, so
        // applySelected saves the old stream's progress under the same key the new stream will
        // use.
        val selection = selected.copy(quality = quality, startPositionMs = player.currentPosition)
        applySelected(prefs, currentSelection, request, progressTracker, player, savedPositions, onProgress, loadedProgressKey, showOptionsState, showQualityState, pendingResumeState, selection)
    }
}

/**
 * Applies an episode or version chosen in the options panel. A finished or almost finished episode
 * is held as a pending resume instead of being played.
 */
internal fun onChosenSelection(
    request: PlayerRequest,
    player: ExoPlayer,
    showOptionsState: MutableState<Boolean>,
    pendingResume: MutableState<PlaybackSelection?>,
    currentSelection: MutableState<PlaybackSelection?>,
    prefs: SharedPreferences,
    progressTracker: PlaybackProgressTracker,
    savedPositions: MutableMap<String, Long>,
    onProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    loadedProgressKey: MutableState<String>,
    qualityMenuVisible: MutableState<Boolean>,
    chosen: PlaybackSelection
) {
    // Takes the first progress entry for the same post, season, episode and version; null when
    // none exists.
    val savedProgress = request.progress.firstOrNull { it.postId == chosen.postId && it.matchesEpisode(chosen.season, chosen.episode, chosen.versionNo) }
    // A finished or at least 95% watched episode is not started directly. It is held in
    // pendingResume with its saved position, and the options panel closes.
    if (savedProgress?.completed == true || progressPercent(savedProgress) >= 95) {
        showOptionsState.value = false
        // Without saved progress, the chosen selection's own start position is kept.
        pendingResume.value = chosen.copy(startPositionMs = savedProgress?.positionMs ?: chosen.startPositionMs)
    } else {
        val currentQualitySelection = currentSelection.value
        // Re-choosing the episode that is already playing keeps the current position
        val sameEpisode = currentQualitySelection != null &&
            currentQualitySelection.seasonNo == chosen.seasonNo &&
            (currentQualitySelection.episodeKey.takeIf { it.isNotBlank() } != null && chosen.episodeKey.takeIf { it.isNotBlank() } != null && currentQualitySelection.episodeKey == chosen.episodeKey || (currentQualitySelection.episodeKey.isBlank() && chosen.episodeKey.isBlank() && currentQualitySelection.episodeNo == chosen.episodeNo)) &&
            currentQualitySelection.versionNo == chosen.versionNo
        // The episodes match when both episode keys are non-blank and equal, or both are blank and
        // the numbers are equal. A match keeps the current position and carries over the current
        // progressResetId, so the progress key stays the same.
        val selection = if (sameEpisode) chosen.copy(startPositionMs = player.currentPosition, progressResetId = currentQualitySelection!!.progressResetId) else chosen
        applySelected(prefs, currentSelection, request, progressTracker, player, savedPositions, onProgress, loadedProgressKey, showOptionsState, qualityMenuVisible, pendingResume, selection)
    }
}

internal fun onDubbedSubtitlePicked(
    player: ExoPlayer,
    prefs: SharedPreferences,
    currentSelection: MutableState<PlaybackSelection?>,
    dubbedSubtitle: MutableState<String>,
    mode: String
) {
    // Rewrites the selection with the player's current position, so that when it plays again it
    // resumes there rather than at its old start.
    currentSelection.value = currentSelection.value!!.copy(startPositionMs = player.currentPosition)
    dubbedSubtitle.value = mode
    // The mode is stored under dubbed_subtitle, alongside the in-memory state.
    prefs.edit().putString("dubbed_subtitle", mode).apply()
}

/**
 * Updates the size state read by playerViewUpdate and stores it under subtitle_size.
 */
internal fun onSubtitleSizePicked(prefs: SharedPreferences, subtitleSize: MutableState<String>, size: String) {
    subtitleSize.value = size
    prefs.edit().putString("subtitle_size", size).apply()
}

/**
 * Updates the background state read by playerViewUpdate and stores it under subtitle_background.
 */
internal fun onSubtitleBackgroundPicked(prefs: SharedPreferences, subtitleBackground: MutableState<String>, background: String) {
    subtitleBackground.value = background
    prefs.edit().putString("subtitle_background", background).apply()
}

/**
 * Updates the color state read by playerViewUpdate and stores it under subtitle_color.
 */
internal fun onSubtitleColorPicked(prefs: SharedPreferences, subtitleColor: MutableState<String>, color: String) {
    subtitleColor.value = color
    prefs.edit().putString("subtitle_color", color).apply()
}
