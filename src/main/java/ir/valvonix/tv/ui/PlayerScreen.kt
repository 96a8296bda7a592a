/*
 * Plays one title in a full-screen ExoPlayer and lets the viewer switch episode, version, quality
 * and subtitle style while it plays. The composable creates the state holders once and passes the
 * same MutableState objects to helper functions, listeners and the player view. Writes from any of
 * them therefore recompose this screen. An effect keyed on the selection's identity fields and the
 * audio-track mode builds a MediaItem, from the offline download cache or from the network URL,
 * and prepares the player. Other effects poll the position, save progress every minute, run the
 * next-episode countdown and release the player on disposal. The options panel edits a draft
 * selection that goes back to the screen only when confirmed. The helpers at the end pick a
 * preferred quality or matching variant, find neighbouring episodes and build the MediaItem with
 * its Persian subtitle track.
 */
package ir.valvonix.tv.ui

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import ir.valvonix.tv.cast.CastPlaybackButton
import ir.valvonix.tv.cast.DlnaPlaybackDialog
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.data.WatchProgress
import ir.valvonix.tv.data.matchesEpisode
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.ui.theme.Gold
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Receives the selection to play through request, reports leaving with a Long through onExit, and
 * passes progress saves to onSaveProgress as a selection, two Long values and a Boolean.
 * onPlayExternal is optional and is only forwarded to the player view factory.
 */
@Composable
fun PlayerScreen(
    request: PlayerRequest,
    onExit: (Long) -> Unit,
    onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    onPlayExternal: ((PlaybackSelection) -> Unit)? = null,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val initialSelection = request.selection
    // The holder is keyed on the request's identity fields, so a request for a different post,
    // season, episode, version or URL starts from that request again. With the same keys, the
    // selection that playback has moved to, such as a later episode, survives recomposition.
    val currentState = remember(
        initialSelection.postId,
        initialSelection.seasonNo,
        initialSelection.episodeKey,
        initialSelection.episodeNo,
        initialSelection.versionNo,
        initialSelection.quality.url
    ) { mutableStateOf<PlaybackSelection?>(initialSelection) }
    var current by currentState
    val showOptionsState = remember { mutableStateOf(false) }
    var showOptions by showOptionsState
    val showQualityState = remember { mutableStateOf(false) }
    var showQuality by showQualityState
    val dlnaVisibleState = remember { mutableStateOf(false) }
    var dlnaVisible by dlnaVisibleState
    val showControlsState = remember { mutableStateOf(true) }
    var showControls by showControlsState
    val pendingNextState = remember { mutableStateOf<PlaybackSelection?>(null) }
    var pendingNext by pendingNextState
    val pendingResumeState = remember { mutableStateOf<PlaybackSelection?>(null) }
    var pendingResume by pendingResumeState
    // Seconds left before the pending next episode starts; it is reset to the full count each time
    // a new episode becomes pending.
    var playNextCountdown by remember { mutableStateOf(NEXT_EPISODE_COUNTDOWN) }
    val playNextFocusRequester = remember { FocusRequester() }
    val playbackPreferences = remember {
        context.getSharedPreferences("ef_playback_preferences", Context.MODE_PRIVATE)
    }
    // Read again on every recomposition rather than remembered, so a changed preference applies at
    // once. The default order is 720, then 480, then 1080, and preferredQuality tries them in that
    // order.
    val qualityPriority = listOf(
        playbackPreferences.getString("quality_1", "720") ?: "720",
        playbackPreferences.getString("quality_2", "480") ?: "480",
        playbackPreferences.getString("quality_3", "1080") ?: "1080",
    )
    // "dubbed" is the default. Only "subbed" makes the load effect and castSubtitleUrlFor look for
    // a subtitled variant.
    val audioTrackState = remember { mutableStateOf(playbackPreferences.getString("dubbed_subtitle", "dubbed") ?: "dubbed") }
    var audioTrack by audioTrackState
    val subtitleSizeState = remember { mutableStateOf(playbackPreferences.getString("subtitle_size", "normal") ?: "normal") }
    var subtitleSize by subtitleSizeState
    val subtitleBackgroundState = remember { mutableStateOf(playbackPreferences.getString("subtitle_background", "shadow") ?: "shadow") }
    var subtitleBackground by subtitleBackgroundState
    val subtitleColorState = remember { mutableStateOf(playbackPreferences.getString("subtitle_color", "white") ?: "white") }
    var subtitleColor by subtitleColorState
    var subtitlesHidden by remember { mutableStateOf(false) }
    val autoNextEpisodeState = remember {
        mutableStateOf(playbackPreferences.getBoolean("auto_next_episode", true))
    }
    var autoNextEpisode by autoNextEpisodeState
    // Shared with the player view factory and its update block.
    val fillVideo = remember { mutableStateOf(false) }
    // A phone (no leanback) gets touch gestures and the compact control row with the cast, APP and
    // TV buttons; a TV box gets the wide row with volume buttons.
    val isMobile = remember { !context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Clamped to at least 1 so the percent below never divides by zero. For example, stream volume
    // 7 of a maximum of 15 gives 7 * 100 / 15 = 46.67, which becomes 46.
    val maxSystemVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }
    val volumePercentState = remember {
        mutableStateOf(
            ((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f) / maxSystemVolume)
                .toInt()
                .coerceIn(0, 100)
        )
    }
    var volumePercent by volumePercentState
    // Starts at 70 rather than being read from the window; the drag gestures change it.
    val brightnessPercentState = remember { mutableStateOf(70) }
    var brightnessPercent by brightnessPercentState
    val playerMessageState = remember { mutableStateOf<String?>(null) }
    var playerMessage by playerMessageState
    // Position and duration are copied here every 500 ms for the bottom progress bar.
    var playerPositionMs by remember { mutableStateOf(0L) }
    var playerDurationMs by remember { mutableStateOf(0L) }
    // Per-screen map of positions keyed by a string. It is shared with the save, selection and
    // key-handling helpers so they can hand positions to each other.
    val rememberedPositions = remember { mutableMapOf<String, Long>() }
    val progressTracker = remember { PlaybackProgressTracker() }
    // Blank while no item is loaded, so nothing is saved under a stale key.
    val loadedProgressKeyState = remember { mutableStateOf("") }
    var loadedProgressKey by loadedProgressKeyState
    val lastSelectionPreferences = remember {
        context.getSharedPreferences("ef_last_selection", Context.MODE_PRIVATE)
    }
    // Remembered without keys, so one ExoPlayer lives as long as this composition; the
    // DisposableEffect(player) below releases it. Buffering keeps at least 60 s and at most 120 s
    // ahead. Playback starts after 1 s of buffer, or after 5 s following a rebuffer. A 15 s back
    // buffer is kept from a keyframe, and the time targets win over the byte-size target.
    val player = remember {
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(60_000, 120_000, 1_000, 5_000)
            .setBackBuffer(15_000, true)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(context))
            .build()
    }

    // The screen's own forms of the state-passing functions in PlayerScreenActions.kt.
    fun persist() = persist(currentState, request, progressTracker, player, rememberedPositions, onSaveProgress, loadedProgressKeyState)
    // Unlike applySelected, this form also receives the pending-next holder.
    fun playSelection(selection: PlaybackSelection) = playSelection(
        rememberedPositions, request, lastSelectionPreferences, currentState, progressTracker, player, onSaveProgress,
        loadedProgressKeyState, showOptionsState, showQualityState, pendingResumeState, pendingNextState, selection,
    )
    fun applySelected(selection: PlaybackSelection) = applySelected(
        lastSelectionPreferences, currentState, request, progressTracker, player, rememberedPositions, onSaveProgress,
        loadedProgressKeyState, showOptionsState, showQualityState, pendingResumeState, selection,
    )

    // Save progress and pause when the screen goes to the background.
    DisposableEffect(lifecycleOwner, player, current) {
        // Keyed on current as well, so the observer is registered again for each new selection.
        lifecycleEffect(lifecycleOwner, player, view, currentState, request, progressTracker, rememberedPositions, onSaveProgress, loadedProgressKeyState)
    }

    // Route remote-control keys to the player while this screen is shown.
    // MainActivity offers every key to this bridge first, so handleRemoteKey is the one place
    // that acts on the D-pad and media keys.
    DisposableEffect(player, current, showControls, showOptions) {
        // A fresh key handler is built whenever the selection, the controls or the options
        // visibility change. The lambda below reads the delegated state properties, so it sees
        // their live values each time a key arrives.
        val remoteKeys = RemoteKeyHandler(
            player, request, qualityPriority, currentState, pendingNextState, rememberedPositions, lastSelectionPreferences,
            progressTracker, onSaveProgress, loadedProgressKeyState, showOptionsState, showQualityState, pendingResumeState,
            showControlsState,
        )
        // Order matters. Key-up events are never consumed. While a prompt or panel is open, keys
        // pass through so the focused Compose buttons get them. MENU opens the options. Then the
        // remote handler may consume the key. Any other key-down only reveals the controls and is
        // still passed on.
        PlayerRemoteKeyBridge.handler = { event: KeyEvent ->
            when {
                event.action != KeyEvent.ACTION_DOWN -> false
                pendingNext != null || pendingResume != null || showOptions || showQuality -> false
                event.keyCode == KeyEvent.KEYCODE_MENU -> {
                    showOptions = true
                    true
                }
                remoteKeys(event) -> true
                else -> {
                    showControls = true
                    false
                }
            }
        }
        // Dropping the handler on dispose means no key reaches a handler bound to this
        // composition's state after it leaves.
        onDispose { PlayerRemoteKeyBridge.handler = null }
    }

    // progressResetId is a key so that "play from start" reloads even the same episode. audioTrack
    // is a key so that a changed subtitle mode rebuilds the item with the other subtitle.
    LaunchedEffect(
        current?.postId,
        current?.seasonNo,
        current?.episodeKey,
        current?.episodeNo,
        current?.versionNo,
        current?.progressResetId,
        current?.quality?.url,
        current?.variant?.key,
        audioTrack,
    ) {
        val beforeVariantsSwitch = current ?: request.selection
        // A film has no episode, so its variants come from the post's playback data; a missing
        // list becomes empty.
        val variants = beforeVariantsSwitch.episode?.variants ?: beforeVariantsSwitch.detail.playback?.variants.orEmpty()
        // Keep the user's chosen variant, but when audio preference is
        // "subbed" use a subtitled variant if one exists for this content.
        val preferredVariant = if (audioTrack == "subbed" &&
            beforeVariantsSwitch.variant.kind.contains("dubbed")
        ) {
            // Only the subtitle URL and type come from the variant chosen here. The video URL and
            // MIME type below always come from the selection's quality.
            variants.firstOrNull {
                it.subtitleUrl.isNullOrBlank().not() &&
                    (it.kind == "subtitled" || it.kind == "hardsub")
            } ?: beforeVariantsSwitch.variant
        } else {
            beforeVariantsSwitch.variant
        }
        val variant = preferredVariant
        // A finished offline download of this URL plays from the download cache with the
        // subtitle file saved beside it.
        val offline = DownloadStore.completed(beforeVariantsSwitch.quality.url)?.metadata
        // The offline branch marks its subtitle as a local path, so mediaItem turns it into a file
        // URI after checking that the file exists.
        val item = if (offline != null) {
            mediaItem(offline.videoUrl, offline.mimeType, offline.subtitleFilePath, offline.subtitleType, true)
        } else mediaItem(
            beforeVariantsSwitch.quality.url,
            beforeVariantsSwitch.quality.mimeType,
            variant.subtitleUrl,
            variant.subtitleType,
            false
        )
        // Clear the progress key while the new item loads.
        loadedProgressKey = ""
        if (offline != null) {
            // DefaultDataSource reads the local subtitle file and sends the video to the cache.
            val cacheSource = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, DownloadStore.cacheDataSourceFactory()))
            // Both branches start at the selection's startPositionMs, which is 0 for a fresh
            // episode or "play from start", or the saved position when resuming.
            player.setMediaSource(cacheSource.createMediaSource(item), (current ?: initialSelection).startPositionMs)
        } else {
            player.setMediaItem(item, (current ?: initialSelection).startPositionMs)
        }
        // The key is set only after the new source is in place, so it names the item the player
        // actually holds.
        loadedProgressKey = progressKey(current ?: initialSelection)
        // prepare is called after the source is set, and playWhenReady starts playback as soon as
        // enough is buffered.
        player.prepare()
        player.playWhenReady = true
    }

    // Runs applyVolume each time the percent changes; there is nothing to undo on dispose.
    DisposableEffect(player, volumePercent) {
        applyVolume(maxSystemVolume, audioManager, player, playbackPreferences, volumePercentState, volumePercent)
        onDispose { }
    }

    // Restarted for each selection. ExoPlayer reports an unknown duration as a negative constant,
    // and coerceAtLeast(0) turns it into 0 so the bar shows empty instead of a negative fraction.
    LaunchedEffect(player, current) {
        while (true) {
            playerPositionMs = player.currentPosition.coerceAtLeast(0)
            playerDurationMs = player.duration.coerceAtLeast(0)
            delay(500L)
        }
    }

    // Saves once a minute, but only while the player is actually playing and the screen is
    // resumed. A paused or backgrounded player is left to the pause and lifecycle paths.
    LaunchedEffect(player, current, lifecycleOwner) {
        while (true) {
            delay(60_000L)
            if (
                player.isPlaying &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                persist()
            }
        }
    }

    // Saves on pause, marks the end as completed and saves the start of a replay.
    DisposableEffect(player, current) {
        val progressListener = PlaybackPersistListener(
            currentState, request, progressTracker, player, rememberedPositions, onSaveProgress, loadedProgressKeyState,
        )
        player.addListener(progressListener)
        onDispose { player.removeListener(progressListener) }
    }

    // Focus the play-next button, then count down and play the next episode automatically.
    LaunchedEffect(pendingNext) {
        // The effect restarts whenever pendingNext changes; clearing it ends this run here.
        if (pendingNext == null) return@LaunchedEffect
        // Waits for the prompt's button to be laid out. requestFocus throws while its requester is
        // unattached, and runCatching swallows that.
        delay(120)
        runCatching { playNextFocusRequester.requestFocus() }
        playNextCountdown = NEXT_EPISODE_COUNTDOWN
        // With the count at 10, ten one-second ticks bring it to 0 unless the prompt is cleared
        // first by Stop or Play next.
        while (playNextCountdown > 0 && pendingNext != null) {
            delay(1_000)
            playNextCountdown -= 1
        }
        // Whatever is still pending once the count ends is played.
        val next = pendingNext
        if (next != null) {
            playSelection(next)
        }
    }

    // Offer the next episode when the current one ends.
    DisposableEffect(player, current, autoNextEpisode) {
        // The listener reads the auto-next setting from its holder. The effect is also keyed on
        // that setting, so toggling it registers a new listener.
        val endListener = NextEpisodeListener(request, qualityPriority, autoNextEpisodeState, currentState, pendingNextState)
        player.addListener(endListener)
        onDispose { player.removeListener(endListener) }
    }

    DisposableEffect(player, view) {
        val playbackListener = PlayerWakeListener(view)
        // The initial flag is taken from isPlaying now. The listener follows later changes, and on
        // dispose the flag is cleared so the screen may sleep again.
        view.keepScreenOn = player.isPlaying
        player.addListener(playbackListener)
        onDispose {
            view.keepScreenOn = false
            player.removeListener(playbackListener)
        }
    }

    DisposableEffect(player) {
        onDispose {
            // persist, which is handed the player, runs before release while the player still
            // holds its final position.
            persist()
            player.release()
        }
    }

    BackHandler {
        // The back key goes through handleBack with the panel flags, so it can act on an open
        // quality or options panel as well as leave the screen.
        handleBack(
            onExit, showQualityState, showOptionsState, currentState, request, progressTracker, player, rememberedPositions,
            onSaveProgress, loadedProgressKeyState,
        )
    }

    LaunchedEffect(playerMessage) {
        // The message disappears after 900 ms. Because state writes of an equal string are not
        // changes, showing the same text twice in a row does not restart this timer.
        if (playerMessage != null) {
            delay(900)
            playerMessage = null
        }
    }

    // The gestures listen only while the controls are hidden, so that a shown controller gets its
    // own touches; a tap then shows it again.
    val gesturesActive = isMobile && !showControls
    // The gesture objects are rebuilt when gesturesActive flips. pointerInput is keyed on them, so
    // the touch handling restarts with the new flag.
    val tapGestures = remember(gesturesActive) { PlayerTapGestures(gesturesActive, player, playerMessageState, showControlsState) }
    val dragGestures = remember(gesturesActive) {
        PlayerDragGestures(
            gesturesActive, context, volumePercentState, maxSystemVolume, audioManager, player, playbackPreferences,
            playerMessageState, brightnessPercentState,
        )
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(player, tapGestures)
            .pointerInput(player, dragGestures),
        contentAlignment = Alignment.TopStart
    ) {
        // The factory builds the PlayerView once with all the shared holders. The update block
        // runs on each recomposition to apply fill mode, subtitle style, subtitle visibility and
        // controller visibility.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                createPlayerView(
                    player, request, qualityPriority, currentState, rememberedPositions, lastSelectionPreferences, progressTracker,
                    onSaveProgress, loadedProgressKeyState, showOptionsState, showQualityState, pendingResumeState,
                    pendingNextState, showControlsState, context, isMobile, onPlayExternal, request.selection, fillVideo,
                    dlnaVisibleState, volumePercentState, maxSystemVolume, audioManager, playbackPreferences, viewContext,
                )
            },
            update = { playerView ->
                playerViewUpdate(player, request, currentState, fillVideo, subtitleSizeState, subtitleColorState, subtitleBackgroundState, playerView)
                playerView.subtitleView?.visibility = if (subtitlesHidden) View.GONE else View.VISIBLE
                // A tap gesture or a key may reveal the controls; the controller follows.
                if (showControls) playerView.showController() else playerView.hideController()
            }
        )
        // The compact control row already holds a cast button, so this one shows only on TV.
        CastPlaybackButton(
            selection = current ?: request.selection,
            player = player,
            showButton = !isMobile,
            castSubtitleUrl = castSubtitleUrlFor(current ?: request.selection, audioTrack),
        )
        // dlnaVisibleState is also handed to the player view factory, which is where the dialog
        // can be opened; dismissing it only clears the flag.
        DlnaPlaybackDialog(
            selection = current ?: request.selection,
            player = player,
            visible = dlnaVisible,
            onDismiss = { dlnaVisible = false },
        )
        playerMessage?.let {
            Text(
                it,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xCC111111), RoundedCornerShape(14.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                color = Color.White,
                fontSize = 18.sp,
            )
        }
        // Forced left-to-right so the bar fills from the left even under a right-to-left layout.
        // For example, 30 s of 120 s gives 0.25, and an unknown duration gives 0.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            LinearProgressIndicator(
                progress = {
                    if (playerDurationMs > 0L) {
                        (playerPositionMs.toFloat() / playerDurationMs.toFloat()).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(3.dp),
                color = Color(0xFFFFC107),
                trackColor = Color.White.copy(alpha = 0.20f),
            )
        }
        // Shown while a selection waits for the viewer to choose between starting over and
        // cancelling.
        if (pendingResume != null) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.66f)
                    .background(Color(0xF21B1B1B), RoundedCornerShape(20.dp))
                    .border(2.dp, Gold, RoundedCornerShape(20.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("این قسمت قبلاً دیده شده است", color = Gold, fontSize = 24.sp)
                Text("پخش از ابتدا انجام شود یا از محل ذخیره\u200cشده ادامه پیدا کند؟", color = Color.White, fontSize = 18.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // A new random progressResetId makes the copy differ from every earlier
                    // selection of this episode. It is also a key of the load effect, so the item
                    // reloads from 0 even when nothing else changed.
                    ChoiceButton("پخش از ابتدا", true, onClick = {
                        pendingResume?.let { continuationSelection ->
                            val resetId = UUID.randomUUID().toString()
                            val resetSelection = continuationSelection.copy(
                                startPositionMs = 0L,
                                progressResetId = resetId,
                            )
                            applySelected(resetSelection)
                        }
                    })
                    // Cancelling only clears the prompt; no selection is applied and playback is
                    // left as it is.
                    ChoiceButton("انصراف", false, onClick = { pendingResume = null })
                }
            }
        }
        if (pendingNext != null) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.62f)
                    .background(Color(0xF21B1B1B), RoundedCornerShape(20.dp))
                    .border(2.dp, Gold, RoundedCornerShape(20.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("رفتن به قسمت بعدی", color = Gold, fontSize = 24.sp)
                Text("قسمت بعدی با همین نسخه و کیفیت تا $playNextCountdown ثانیه دیگر پخش می\u200cشود.", color = Color.White, fontSize = 18.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // pendingNext is cleared before playing, which also cancels the countdown
                    // effect, so the episode is not started a second time when the count ends.
                    ChoiceButton("پخش قسمت بعدی", true, modifier = Modifier.focusRequester(playNextFocusRequester), onClick = {
                        val selectedNext = pendingNext
                        pendingNext = null
                        selectedNext?.let { playSelection(it) }
                    })
                    // Stop clears the prompt, which ends the countdown, and pauses the current
                    // item.
                    ChoiceButton("توقف", false, onClick = {
                        pendingNext = null
                        player.pause()
                    })
                }
            }
        }

        val activeSelection = current ?: request.selection
        val activePlaylistTitle = activeSelection.season?.title
        val activeEpisodeTitle = activeSelection.episode?.title
        // Season and episode titles are joined with a Persian comma. A missing one is dropped, and
        // a film with neither shows empty text.
        val playbackInfo = listOfNotNull(activePlaylistTitle, activeEpisodeTitle).joinToString("، ")
        // The bar is visible with the controls and also while the options panel is open.
        val showPlayerInfo = showControls || showOptions
        if (showPlayerInfo) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.62f))
                    .padding(horizontal = 28.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    playbackInfo,
                    color = Color.White,
                    fontSize = 19.sp,
                )
                // The button carries the post's card title after an arrow and passes the active
                // selection to onBackToPost.
                ChoiceButton(
                    "↩  ${activeSelection.detail.card.title}",
                    false,
                    onClick = {
                        onBackToPost(
                            onExit, activeSelection, currentState, request, progressTracker, player, rememberedPositions,
                            onSaveProgress, loadedProgressKeyState,
                        )
                    },
                )
            }
        }

        if (showQuality) {
            // The quality list offers only the qualities of the selection's current variant.
            val sel = current ?: request.selection
            PlayerQualityOptions(
                selection = sel,
                onQuality = { quality ->
                    onQualityPicked(
                        request, player, currentState, showQualityState, lastSelectionPreferences, progressTracker,
                        rememberedPositions, onSaveProgress, loadedProgressKeyState, showOptionsState, pendingResumeState, quality,
                    )
                },
                onDismiss = { showQuality = false },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // The panel gets stored progress with the live position of the current item merged in, so
        // its episode list shows up-to-date percentages.
        if (showOptions) {
            PlayerOptions(
                selection = current ?: request.selection,
                qualityPriority = qualityPriority,
                progress = withLiveProgress(
                    request.progress,
                    selection = current ?: request.selection,
                    positionMs = if (progressTracker.isCompleted(progressKey(current ?: request.selection))) {
                        player.duration.coerceAtLeast(0)
                    } else {
                        player.currentPosition
                    },
                    durationMs = player.duration.coerceAtLeast(0)
                ),
                onSelection = {
                    onChosenSelection(
                        request, player, showOptionsState, pendingResumeState, currentState, lastSelectionPreferences, progressTracker,
                        rememberedPositions, onSaveProgress, loadedProgressKeyState, showQualityState, it,
                    )
                },
                dubbedSubtitleMode = audioTrack,
                // Keeps the current position so the reloaded item resumes where it was.
                onDubbedSubtitleMode = { value -> onDubbedSubtitlePicked(player, playbackPreferences, currentState, audioTrackState, value) },
                subtitleSize = subtitleSize,
                onSubtitleSize = { onSubtitleSizePicked(playbackPreferences, subtitleSizeState, it) },
                subtitleBackground = subtitleBackground,
                onSubtitleBackground = { onSubtitleBackgroundPicked(playbackPreferences, subtitleBackgroundState, it) },
                subtitleColor = subtitleColor,
                onSubtitleColor = { onSubtitleColorPicked(playbackPreferences, subtitleColorState, it) },
                onDismiss = { showOptions = false },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * Length of the next-episode countdown, in seconds.
 */
private const val NEXT_EPISODE_COUNTDOWN = 10

// Overlay for choosing subtitle appearance, season, episode and version before playback starts.
@Composable
private fun PlayerOptions(
    selection: PlaybackSelection,
    qualityPriority: List<String>,
    progress: List<WatchProgress>,
    onSelection: (PlaybackSelection) -> Unit,
    dubbedSubtitleMode: String,
    onDubbedSubtitleMode: (String) -> Unit,
    subtitleSize: String,
    onSubtitleSize: (String) -> Unit,
    subtitleBackground: String,
    onSubtitleBackground: (String) -> Unit,
    subtitleColor: String,
    onSubtitleColor: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Edits go into a draft keyed on the incoming selection. Nothing reaches the screen until the
    // confirm button, and a new incoming selection discards the draft.
    val selectionDraft = remember(selection) { mutableStateOf(selection) }
    val current = currentSelection(selectionDraft)
    // The dubbing mode is drafted the same way and is reported only on confirm if it changed.
    val dubbingDraft = remember(dubbedSubtitleMode) { mutableStateOf(dubbedSubtitleMode) }
    val subtitleMode = currentDubbing(dubbingDraft)

    val seasons = current.detail.playback?.seasons.orEmpty()
    val episodes = current.season?.episodes.orEmpty()
    // Versions of the current episode, or of the film when no episode is selected
    val versions = (current.episode?.variants ?: current.detail.playback?.variants ?: listOf(current.variant)).filter { it.available }
    // This requester is attached to the first dubbing button, so that button takes focus 120 ms
    // after the panel opens.
    val confirmFocus = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        delay(120)
        runCatching { confirmFocus.requestFocus() }
    }

    // The panel scrolls vertically and takes at most 92 % of the height.
    Column(modifier.fillMaxWidth().fillMaxHeight(0.92f).verticalScroll(rememberScrollState()).background(Color.Black.copy(alpha = 0.94f)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("زیرنویس نسخه دوبله", color = Gold, fontSize = 20.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            item { dubbedOptionItem(confirmFocus, dubbingDraft) }
            // The three dubbing modes are "dubbed", "always" and "subbed". Picking one only
            // changes the draft.
            item { ChoiceButton("نمایش زیرنویس فارسی", subtitleMode == "always") { dubbingDraft.value = "always" } }
            item { ChoiceButton("زیرنویس نسخه زیرنویس فارسی", subtitleMode == "subbed", onClick = { dubbingDraft.value = "subbed" }) }
        }
        Text("ظاهر زیرنویس", color = Gold, fontSize = 20.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Size, background and colour apply immediately through their callbacks; they are not
            // held in the draft.
            item { ChoiceButton("کوچک", subtitleSize == "small", onClick = { onSubtitleSize("small") }) }
            item { ChoiceButton("معمولی", subtitleSize == "normal", onClick = { onSubtitleSize("normal") }) }
            item { ChoiceButton("بزرگ", subtitleSize == "large", onClick = { onSubtitleSize("large") }) }
            item { ChoiceButton("سایه", subtitleBackground == "shadow", onClick = { onSubtitleBackground("shadow") }) }
            item { ChoiceButton("پس\u200cزمینه مشکی", subtitleBackground == "black", onClick = { onSubtitleBackground("black") }) }
            item { ChoiceButton("سفید", subtitleColor == "white", onClick = { onSubtitleColor("white") }) }
            item { ChoiceButton("زرد", subtitleColor == "yellow", onClick = { onSubtitleColor("yellow") }) }
            item { ChoiceButton("سبز", subtitleColor == "green", onClick = { onSubtitleColor("green") }) }
        }
        if (seasons.isNotEmpty()) {
            // Changing season picks its first episode and resumes it from its saved position;
            // seasonSelected keeps the variant if it matches, else the first available one.
            PlayerSelectionDropdown("فصل", seasons.map { it.number.toString() to it.title }, current.seasonNo.toString()) { value -> seasonSelected(seasons, qualityPriority, progress, selectionDraft, value) }
            // Picking an episode resumes from its saved position, otherwise from 0. Quality falls
            // back to the current one instead of rejecting the change. A watched episode then
            // goes to the resume prompt.
            PlayerSelectionDropdown("قسمت", episodes.map { episode ->
                val episodeVariant = matchingVariant(episode, current.variant)
                val episodeEntry = episodeVariant?.let { selected -> progress.firstOrNull { item -> item.matchesEpisode(current.season, episode, selected.number) } }
                val episodeProgress = progressPercent(episodeEntry)
                val status = when {
                    // Completed or at least 95 % counts as watched. Any lower positive percent is
                    // shown with the Arabic percent sign; for example, 30 of 45 minutes shows 66.
                    episodeEntry?.completed == true || episodeProgress >= 95 -> "  \u2713 دیده\u200cشده"
                    episodeProgress > 0 -> "  | پیشرفت: \u066a$episodeProgress"
                    else -> ""
                }
                // The dropdown value is episodeKey, which episodeSelected matches. The display is
                // the title with its status and the description, joined by a dash, with blank
                // parts left out.
                episodeKey(episode) to listOf(episode.title + status, episode.description).filter { it.isNotBlank() }.joinToString(" — ")
            }, current.episode?.let(::episodeKey).orEmpty()) { value -> episodeSelected(episodes, qualityPriority, progress, selectionDraft, value) }
        }
        // Picking a version keeps the draft's season, episode and start position. The quality
        // comes from the priority list, or stays the current one if the version has no qualities;
        // an unknown key changes nothing.
        PlayerSelectionDropdown("نسخه", versions.map { version -> version.key to version.title.ifBlank { version.labels.joinToString(" / ") }.ifBlank { "نسخه موجود" } }, current.variant.key) { value -> val nextVariant = versions.firstOrNull { it.key == value } ?: return@PlayerSelectionDropdown; val nextQuality = preferredQuality(nextVariant.qualities, qualityPriority) ?: current.quality; selectionDraft.value = current.copy(variant = nextVariant, quality = nextQuality) }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            ChoiceButton("↩  بازگشت بدون تغییر", false, onClick = onDismiss)
            Spacer(Modifier.width(12.dp))
            // A changed subtitle mode is reported before the selection, so it is already set when
            // the selection is handled.
            ChoiceButton("▶  پخش با انتخاب\u200cهای بالا", true) { applyOptions(dubbedSubtitleMode, onDubbedSubtitleMode, onSelection, dubbingDraft, selectionDraft) }
        }
    }
}

private fun currentSelection(state: MutableState<PlaybackSelection>) = state.value

private fun currentDubbing(state: MutableState<String>) = state.value

/**
 * Falls back to number and title, for example "3:Pilot", when an episode has no key. The dropdown
 * and episodeSelected must both build keys this way to match.
 */
private fun episodeKey(episode: Episode): String = episode.key.ifBlank { "${episode.number}:${episode.title}" }

@Composable
private fun LazyItemScope.dubbedOptionItem(
    requester: FocusRequester,
    currentDubbing: MutableState<String>
) {
    // The first dubbing choice carries the panel's initial-focus requester.
    ChoiceButton(
        text = "زیرنویس خود نسخه دوبله",
        selected = currentDubbing.value == "dubbed",
        modifier = Modifier.focusRequester(requester)
    ) { currentDubbing.value = "dubbed" }
}

/**
 * Moves the draft to the first episode of the chosen season. It does nothing if the season is not
 * found, has no episodes, or its first episode has no available variant. The start position is the
 * saved one for that episode and version number, else 0.
 */
private fun seasonSelected(
    seasons: List<Season>,
    priorities: List<String>,
    watchProgress: List<WatchProgress>,
    currentSelection: MutableState<PlaybackSelection>,
    value: String
) {
    val season = seasons.firstOrNull { it.number.toString() == value } ?: return
    val episode = season.episodes.firstOrNull() ?: return
    val variant = matchingVariant(episode, currentSelection.value.variant)
        ?: episode.variants.firstOrNull { it.available }
        ?: return
    currentSelection.value = currentSelection.value.copy(
        season = season,
        episode = episode,
        variant = variant,
        quality = preferredQuality(variant.qualities, priorities) ?: currentSelection.value.quality,
        startPositionMs = watchProgress.firstOrNull {
            // Matched with the new season, since the draft still holds the old one at this point.
            it.matchesEpisode(season, episode, variant.number)
        }?.positionMs ?: 0L
    )
}

/**
 * Like seasonSelected, but the draft's season stays. It does nothing when the key matches no
 * episode or the episode has no available variant.
 */
private fun episodeSelected(
    episodes: List<Episode>,
    priorities: List<String>,
    watchProgress: List<WatchProgress>,
    currentSelection: MutableState<PlaybackSelection>,
    value: String
) {
    val episode = episodes.firstOrNull { episodeKey(it) == value } ?: return
    val variant = matchingVariant(episode, currentSelection.value.variant)
        ?: episode.variants.firstOrNull { it.available }
        ?: return
    currentSelection.value = currentSelection.value.copy(
        episode = episode,
        variant = variant,
        quality = preferredQuality(variant.qualities, priorities) ?: currentSelection.value.quality,
        startPositionMs = watchProgress.firstOrNull {
            // currentSelection.value is read before the assignment, so this is the draft's
            // unchanged season.
            it.matchesEpisode(currentSelection.value.season, episode, variant.number)
        }?.positionMs ?: 0L
    )
}

// Reports a changed dubbing choice first, then hands over the chosen selection.
private fun applyOptions(
    initialDubbing: String,
    onDubbingChanged: (String) -> Unit,
    onApply: (PlaybackSelection) -> Unit,
    currentDubbing: MutableState<String>,
    currentSelection: MutableState<PlaybackSelection>
) {
    // Compared with the mode the panel opened with, so an unchanged mode causes no callback.
    if (currentDubbing.value != initialDubbing) {
        onDubbingChanged(currentDubbing.value)
    }
    onApply(currentSelection.value)
}

/**
 * Lists the current variant's qualities in a row with a back button; a pick goes straight to
 * onQuality.
 */
@Composable
private fun PlayerQualityOptions(
    selection: PlaybackSelection,
    onQuality: (MediaQuality) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val focus = remember { FocusRequester() }
    val qualities = selection.variant.qualities
    LaunchedEffect(Unit) {
        // Waits so the current quality's item, which holds the requester, can be laid out.
        // requestFocus throws while the requester is unattached, and that failure is swallowed.
        delay(120)
        runCatching { focus.requestFocus() }
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.94f))
            .padding(horizontal = 24.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("کیفیت پخش", color = Gold, fontSize = 20.sp)
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val item = PlayerQualityItemContent(qualities, selection, focus, onQuality)
            // Items are keyed by quality URL. LazyRow needs distinct keys, so each URL must appear
            // only once within a variant.
            items(
                count = qualities.size,
                key = { index -> selection.variant.qualities[index].url },
                contentType = PlayerQualityItemType({ "quality" }, qualities),
            ) { index -> item(this, index) }
        }
        ChoiceButton(text = "↩  بازگشت", selected = false, onClick = onDismiss)
    }
}

/**
 * Read and write the per-button focus flag kept by ChoiceButton.
 */
private fun isChoiceSelected(state: MutableState<Boolean>) = state.value

private fun setChoiceSelected(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun RowScope.choiceButtonText(label: String, selected: Boolean, state: MutableState<Boolean>) {
    // Black text on the orange or gold background, white text on the grey one.
    Text(text = label, color = if (isChoiceSelected(state) || selected) Color.Black else Color.White)
}

// The player's button: orange while focused, gold when selected, dark grey otherwise.
@Composable
internal fun ChoiceButton(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Each button tracks its own focus through onFocusChanged. Focus colour wins over the selected
    // colour, so a focused selected button shows orange.
    val focused = remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { setChoiceSelected(focused, it.isFocused) },
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                isChoiceSelected(focused) -> Color(0xFFFF7A00)
                selected -> Gold
                else -> Color(0xFF373737)
            },
        ),
    ) { choiceButtonText(text, selected, focused) }
}

// A labelled button showing the selected option's text; it opens the list of options, and a pick
// reports the option's value.
@Composable
private fun PlayerSelectionDropdown(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Only this row's menu state; picking an option closes the menu before reporting the value.
    var expanded by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Gold, fontSize = 18.sp)
        Box {
            // The button shows the display text whose value equals selected. With no match, for
            // example no episode chosen, it shows the label itself.
            ChoiceButton(options.firstOrNull { it.first == selected }?.second ?: label, false) { expanded = true }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { (value, display) ->
                    DropdownMenuItem(text = { Text(display) }, onClick = {
                        expanded = false
                        onSelect(value)
                    })
                }
            }
        }
    }
}

/**
 * Uses the same subbed-over-dubbed choice as the load effect, with two differences. The "dubbed"
 * match ignores case, and the substitute must have a cast subtitle URL. The result is the
 * variant's cast subtitle URL, or its ordinary subtitle URL when the cast one is blank.
 */
private fun castSubtitleUrlFor(active: PlaybackSelection, dubbedSubtitleMode: String): String {
    val episode = active.episode
    val variants = episode?.variants ?: active.detail.playback?.variants.orEmpty()
    val castVariant = if (dubbedSubtitleMode == "subbed" && active.variant.kind.contains("dubbed", ignoreCase = true)) {
        variants.firstOrNull { variant -> variant.castSubtitleUrl.isNotBlank() && (variant.kind == "subtitled" || variant.kind == "hardsub") } ?: active.variant
    } else active.variant
    return castVariant.castSubtitleUrl.ifBlank { castVariant.subtitleUrl }
}

/**
 * Tries each priority in order as a case-insensitive substring of a quality's name or label. With
 * priorities [720, 480, 1080] and qualities [1080p, 480p], 720 matches nothing, so 480p is chosen.
 * With no match at all it returns the first quality, and null only for an empty list.
 */
private fun preferredQuality(qualities: List<MediaQuality>, qualityPriority: List<String>): MediaQuality? {
    return qualityPriority.firstNotNullOfOrNull { quality -> qualities.firstOrNull { it.quality.contains(quality, ignoreCase = true) || it.label.contains(quality, ignoreCase = true) } } ?: qualities.firstOrNull()
}

/**
 * Prefers an available variant of the same kind, ignoring case, then one with the same number,
 * then the same title, then any available one. It returns null only when the episode has no
 * available variant.
 */
private fun matchingVariant(episode: Episode, previous: MediaVariant): MediaVariant? {
    return episode.variants.firstOrNull { it.available && it.kind.equals(previous.kind, ignoreCase = true) }
        ?: episode.variants.firstOrNull { it.available && it.number == previous.number }
        ?: episode.variants.firstOrNull { it.available && it.title == previous.title }
        ?: episode.variants.firstOrNull { it.available }
}

/**
 * For example, 1 800 000 ms of 2 700 000 ms gives 66.67, which becomes 66. Without a known
 * duration the stored percent is used, clamped to 0..100.
 */
internal fun progressPercent(progress: WatchProgress?): Int = when {
    progress == null -> 0
    progress.completed -> 100
    progress.durationMs > 0L -> (progress.positionMs * 100f / progress.durationMs).coerceIn(0f, 100f).toInt()
    else -> progress.percent.coerceIn(0f, 100f).toInt()
}

private fun withLiveProgress(items: List<WatchProgress>, selection: PlaybackSelection, positionMs: Long, durationMs: Long): List<WatchProgress> {
    // Stored entries are returned unchanged until the player has a positive position and duration.
    if (positionMs <= 0L || durationMs <= 0L) return items
    val percent = (positionMs * 100f / durationMs).coerceIn(0f, 100f)
    val live = WatchProgress(selection.postId, selection.itemType, selection.seasonNo, selection.episodeNo, selection.versionNo, positionMs, durationMs, percent, percent >= 95f, selection.episodeKey)
    // Replace any stored entry for the same episode and version with the live one.
    return items
        .filterNot { it.postId == live.postId && it.seasonNo == live.seasonNo && ((it.episodeKey.isNotBlank() && live.episodeKey.isNotBlank() && it.episodeKey == live.episodeKey) || (it.episodeKey.isBlank() && live.episodeKey.isBlank() && it.episodeNo == live.episodeNo)) && it.versionNo == live.versionNo }
        .plus(live)
}

/**
 * Finds the current season by number, then the current episode. The key is used when both sides
 * have one; otherwise number and title must match, or only the number when no episode object is
 * present. It returns null if either is not found or there is no earlier episode.
 */
internal fun previousEpisodeSelection(current: PlaybackSelection, qualityPriority: List<String>): PlaybackSelection? {
    val seasons = current.detail.playback?.seasons.orEmpty()
    val seasonIndex = seasons.indexOfFirst { it.number == current.seasonNo }
    if (seasonIndex < 0) return null

    data class Location(val season: Season, val episode: Episode)

    // Returns null when no variant is available or the variant has no qualities. Unlike
    // seasonSelected, this does not fall back to the current quality.
    fun Location.selection(): PlaybackSelection? {
        val variant = matchingVariant(episode, current.variant) ?: return null
        val quality = preferredQuality(variant.qualities, qualityPriority) ?: return null
        return current.copy(
            season = season,
            episode = episode,
            variant = variant,
            quality = quality,
            startPositionMs = 0L,
        )
    }

    val season = seasons[seasonIndex]
    val episodeIndex = season.episodes.indexOfFirst { candidate ->
        if (current.episodeKey.isNotBlank() && candidate.key.isNotBlank()) candidate.key == current.episodeKey
        else current.episode?.let { candidate.number == current.episodeNo && candidate.title == it.title } ?: (candidate.number == current.episodeNo)
    }
    if (episodeIndex < 0) return null

    // Steps back within the season. From a season's first episode it takes the last episode of the
    // nearest earlier season that has any episodes.
    val target = if (episodeIndex > 0) Location(season, season.episodes[episodeIndex - 1])
    else seasons.take(seasonIndex).lastOrNull { it.episodes.isNotEmpty() }?.let { previousSeason ->
        Location(previousSeason, previousSeason.episodes.last())
    } ?: return null

    return target.selection()
}

/**
 * Mirror of previousEpisodeSelection going forward, with the same season and episode lookup. The
 * result starts at 0 and returns null after the last episode of the last season that has episodes.
 */
internal fun nextEpisodeSelection(current: PlaybackSelection, qualityPriority: List<String>): PlaybackSelection? {
    val seasons = current.detail.playback?.seasons.orEmpty()
    val seasonIndex = seasons.indexOfFirst { it.number == current.seasonNo }
    if (seasonIndex < 0) return null

    data class Location(val season: Season, val episode: Episode)

    fun Location.selection(): PlaybackSelection? {
        val variant = matchingVariant(episode, current.variant) ?: return null
        val quality = preferredQuality(variant.qualities, qualityPriority) ?: return null
        return current.copy(
            season = season,
            episode = episode,
            variant = variant,
            quality = quality,
            startPositionMs = 0L,
        )
    }

    val season = seasons[seasonIndex]
    val episodeIndex = season.episodes.indexOfFirst { candidate ->
        if (current.episodeKey.isNotBlank() && candidate.key.isNotBlank()) candidate.key == current.episodeKey
        else current.episode?.let { candidate.number == current.episodeNo && candidate.title == it.title } ?: (candidate.number == current.episodeNo)
    }
    if (episodeIndex < 0) return null

    // The next episode in the same season, else the first episode of the next later season that is
    // not empty; empty seasons in between are skipped.
    val target = if (episodeIndex + 1 < season.episodes.size) Location(season, season.episodes[episodeIndex + 1])
    else seasons.drop(seasonIndex + 1).firstNotNullOfOrNull { nextSeason ->
        nextSeason.episodes.firstOrNull()?.let { Location(nextSeason, it) }
    } ?: return null

    return target.selection()
}

/**
 * A blank MIME type becomes null so ExoPlayer infers the format from the URI. A subtitle is
 * attached only when its URL is set and, for a local path, the file exists. The subtitle is VTT
 * when its type mentions "vtt", otherwise SubRip, and it is tagged Persian and selected by
 * default.
 */
private fun mediaItem(videoUrl: String, mimeType: String, subtitleUrl: String, subtitleType: String?, isLocalSubtitle: Boolean): MediaItem {
    val builder = MediaItem.Builder()
        .setUri(Uri.parse(videoUrl))
        .setMimeType(mimeType.takeIf(String::isNotBlank))
    if (subtitleUrl.isNotBlank() && (!isLocalSubtitle || File(subtitleUrl).exists())) {
        builder.setSubtitleConfigurations(
            listOf(
                MediaItem.SubtitleConfiguration.Builder((if (isLocalSubtitle) Uri.fromFile(File(subtitleUrl)) else Uri.parse(subtitleUrl)))
                    .setMimeType(if (subtitleType?.contains("vtt", ignoreCase = true) == true) MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP)
                    .setLanguage("fa")
                    .setLabel("فارسی")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build(),
            ),
        )
    }
    return builder.build()
}

/**
 * Setters that write directly into a state holder; each write makes readers of that holder
 * recompose.
 */
internal fun setCurrentSelection(state: MutableState<PlaybackSelection?>, value: PlaybackSelection) { state.value = value }
internal fun setPendingSelection(state: MutableState<PlaybackSelection?>, value: PlaybackSelection?) { state.value = value }
private fun setScreenText(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setNavigationTarget(state: MutableState<PlaybackSelection?>, value: PlaybackSelection?) { state.value = value }
private fun setOptionsText(state: MutableState<String?>, value: String?) { state.value = value }
