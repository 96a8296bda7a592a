package ir.valvonix.tv.ui

import android.content.SharedPreferences
import android.graphics.Color
import android.widget.Button
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.matchesEpisode

private fun playerViewUpdate(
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
    // Label falls back from the current selection's label to its quality code, then to the
    // request's label and code, and a blank result shows a fixed placeholder.
    view.findViewWithTag<Button>("ef_quality_button")?.text = currentSelection.value?.quality?.label?.ifBlank { currentSelection.value?.quality?.quality ?: request.selection.quality.quality }?.ifBlank { "کیفیت" } ?: request.selection.quality.label.ifBlank { request.selection.quality.quality }.ifBlank { "کیفیت" }
    view.resizeMode = if (fillResize.value) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    // Any size other than "small" or "large" uses the middle fraction 0.0533 of the view height.
    view.subtitleView?.setFractionalTextSize(when (subtitleSize.value) { "small" -> 0.040f; "large" -> 0.068f; else -> 0.0533f })
    // Unknown colors render white. "black" gives a box of alpha 190 out of 255, "shadow" gives a
    // drop-shadow edge with no box, and any other value shows neither.
    view.subtitleView?.setStyle(CaptionStyleCompat(when (subtitleColor.value) { "yellow" -> Color.YELLOW; "green" -> Color.rgb(128, 255, 128); else -> Color.WHITE }, if (subtitleBackground.value == "black") Color.argb(190, 0, 0, 0) else Color.TRANSPARENT, Color.TRANSPARENT, if (subtitleBackground.value == "shadow") CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW else CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK, null))
}

private fun pauseAndClear(player: ExoPlayer, currentSelection: MutableState<PlaybackSelection?>) {
    currentSelection.value = null
    player.pause()
}

private fun onEpisodeConfirmed(
    onPlayPost: (Int) -> Unit,
    selection: PlaybackSelection,
    currentSelection: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    progressTracker: PlaybackProgressTracker,
    player: ExoPlayer,
    savedPositions: MutableMap<String, Long>,
    onProgress: (Int, String, Long, Long) -> Unit,
    pendingResume: MutableState<PlaybackSelection?>
) {
    // Progress for the current selection is saved before switching posts, while the player still
    // reports its position.
    persist(currentSelection, request, progressTracker, player, savedPositions, onProgress, pendingResume)
    onPlayPost(selection.postId)
}

private fun onQualityPicked(
    request: PlayerRequest,
    player: ExoPlayer,
    currentSelection: MutableState<PlaybackSelection?>,
    qualityChanged: MutableState<Boolean>,
    prefs: SharedPreferences,
    progressTracker: PlaybackProgressTracker,
    savedPositions: MutableMap<String, Long>,
    onProgress: (Int, String, Long, Long) -> Unit,
    pendingResume: MutableState<PlaybackSelection?>,
    episodePickerVisible: MutableState<Boolean>,
    loadingSelection: MutableState<PlaybackSelection?>,
    quality: MediaQuality
) {
    val selected = currentSelection.value ?: request.selection
    // Picking the quality already playing reloads nothing and only clears the change flag.
    if (quality.url == selected.quality.url) {
        qualityChanged.value = false
    } else {
        // The new quality starts from the current position rather than the beginning.
        val selection = selected.copy(quality = quality, startPositionMs = player.currentPosition)
        applySelected(prefs, currentSelection, request, progressTracker, player, savedPositions, onProgress, pendingResume, episodePickerVisible, qualityChanged, loadingSelection, selection)
    }
}

private fun onChosenSelection(
    request: PlayerRequest,
    player: ExoPlayer,
    episodePickerVisible: MutableState<Boolean>,
    pendingResume: MutableState<PlaybackSelection?>,
    currentSelection: MutableState<PlaybackSelection?>,
    prefs: SharedPreferences,
    progressTracker: PlaybackProgressTracker,
    savedPositions: MutableMap<String, Long>,
    onProgress: (Int, String, Long, Long) -> Unit,
    previousSelection: MutableState<PlaybackSelection?>,
    qualityMenuVisible: MutableState<Boolean>,
    chosen: PlaybackSelection
) {
    val savedProgress = request.progress.firstOrNull { it.postId == chosen.postId && matchesEpisode(it, chosen.season, chosen.episode, chosen.versionNo) }
    // A finished or at least 95% watched episode is not started directly. It is held in
    // pendingResume with its saved position, and the picker closes.
    if (savedProgress?.completed == true || savedProgress.progressPercent() >= 95) {
        episodePickerVisible.value = false
        pendingResume.value = chosen.copy(startPositionMs = savedProgress?.positionMs ?: chosen.startPositionMs)
    } else {
        val currentQualitySelection = currentSelection.value
        // Re-choosing the episode that is already playing keeps the current position
        val sameEpisode = currentQualitySelection != null &&
            currentQualitySelection.seasonNo == chosen.seasonNo &&
            (currentQualitySelection.episodeKey.takeIf { it.isNotBlank() } != null && chosen.episodeKey.takeIf { it.isNotBlank() } != null && currentQualitySelection.episodeKey == chosen.episodeKey || (currentQualitySelection.episodeKey.isBlank() && chosen.episodeKey.isBlank() && currentQualitySelection.episodeNo == chosen.episodeNo)) &&
            currentQualitySelection.versionNo == chosen.versionNo
        // The playing selection's progressResetId is carried over along with the position.
        val selection = if (sameEpisode) chosen.copy(startPositionMs = player.currentPosition, progressResetId = currentQualitySelection!!.progressResetId) else chosen
        applySelected(prefs, currentSelection, request, progressTracker, player, savedPositions, onProgress, previousSelection, episodePickerVisible, qualityMenuVisible, pendingResume, selection)
    }
}

private fun onDubbedSubtitlePicked(
    player: ExoPlayer,
    prefs: SharedPreferences,
    currentSelection: MutableState<PlaybackSelection?>,
    dubbedSubtitle: MutableState<String>,
    it: String
) {
    // Requires a current selection, since `!!` throws when it is null. The current position is
    // stored so playback resumes there with the new subtitle.
    currentSelection.value = currentSelection.value!!.copy(startPositionMs = player.currentPosition)
    dubbedSubtitle.value = it
    // apply() writes asynchronously, and the choice is reloaded from this key later.
    prefs.edit().putString("dubbed_subtitle", it).apply()
}

private fun onSubtitleSizePicked(prefs: SharedPreferences, subtitleSize: MutableState<String>, it: String) {
    subtitleSize.value = it
    prefs.edit().putString("subtitle_size", it).apply()
}

private fun onSubtitleBackgroundPicked(prefs: SharedPreferences, subtitleBackground: MutableState<String>, it: String) {
    subtitleBackground.value = it
    prefs.edit().putString("subtitle_background", it).apply()
}

private fun onSubtitleColorPicked(prefs: SharedPreferences, subtitleColor: MutableState<String>, it: String) {
    subtitleColor.value = it
    prefs.edit().putString("subtitle_color", it).apply()
}
