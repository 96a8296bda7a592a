package ir.valvonix.tv.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import ir.valvonix.tv.cast.DlnaPlaybackDialog
import ir.valvonix.tv.cast.CastPlaybackButton
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.ui.theme.getGold
import kotlinx.coroutines.delay
import java.util.UUID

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
    // Keyed on the request's identity fields. A new request resets current, but local changes to
    // current survive recomposition while the request stays the same.
    var current by remember(
        initialSelection.postId,
        initialSelection.seasonNo,
        initialSelection.episodeKey,
        initialSelection.episodeNo,
        initialSelection.versionNo,
        initialSelection.quality.url
    ) { mutableStateOf<PlaybackSelection?>(initialSelection) }
    var showOptions by remember { mutableStateOf(false) }
    var showQuality by remember { mutableStateOf(false) }
    var dlnaVisible by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(true) }
    var pendingNext by remember { mutableStateOf<PlaybackSelection?>(null) }
    var pendingResume by remember { mutableStateOf<PlaybackSelection?>(null) }
    var playNextCountdown by remember { mutableStateOf(NEXT_EPISODE_COUNTDOWN) }
    val playNextFocusRequester = remember { FocusRequester() }
    val playbackPreferences = remember {
        context.getSharedPreferences("ef_playback_preferences", Context.MODE_PRIVATE)
    }
    // Read on every composition. The defaults order qualities as 720, then 480, then 1080.
    val qualityPriority = listOf(
        playbackPreferences.getString("quality_1", "720") ?: "720",
        playbackPreferences.getString("quality_2", "480") ?: "480",
        playbackPreferences.getString("quality_3", "1080") ?: "1080",
    )
    var audioTrack by remember { mutableStateOf(playbackPreferences.getString("dubbed_subtitle", "dubbed") ?: "dubbed") }
    var subtitleSize by remember { mutableStateOf(playbackPreferences.getString("subtitle_size", "normal") ?: "normal") }
    var subtitleBackground by remember { mutableStateOf(playbackPreferences.getString("subtitle_background", "shadow") ?: "shadow") }
    var subtitleColor by remember { mutableStateOf(playbackPreferences.getString("subtitle_color", "white") ?: "white") }
    var subtitlesHidden by remember { mutableStateOf(false) }
    var autoNextEpisode by remember {
        mutableStateOf(playbackPreferences.getBoolean("auto_next_episode", true))
    }
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Floored at 1 so the percentage below never divides by zero. For example, a maximum of 15 at
    // level 7 gives 700 / 15 = 46.
    val maxSystemVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }
    var volumePercent by remember {
        mutableStateOf(
            ((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f) / maxSystemVolume)
                .toInt()
                .coerceIn(0, 100)
        )
    }
    var brightnessPercent by remember { mutableStateOf(70) }
    var playerMessage by remember { mutableStateOf<String?>(null) }
    var playerPositionMs by remember { mutableStateOf(0L) }
    var playerDurationMs by remember { mutableStateOf(0L) }
    val rememberedPositions = remember { mutableMapOf<String, Long>() }
    val progressTracker = remember { PlaybackProgressTracker() }
    var loadedProgressKey by remember { mutableStateOf<String?>(null) }
    val lastSelectionPreferences = remember {
        context.getSharedPreferences("ef_last_selection", Context.MODE_PRIVATE)
    }
    val player = remember {
        // Buffers at least 60 s and at most 120 s. Playback starts after 1 s is buffered, and
        // after 5 s once a rebuffer happens. 15 s of back buffer is kept from the previous
        // keyframe.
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

    // Save progress and pause when the screen goes to the background.
    DisposableEffect(lifecycleOwner, player, current) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                persist()
                player.pause()
                view.keepScreenOn = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Route remote-control keys to the player while this screen is shown.
    DisposableEffect(player, current, showControls, showOptions) {
        PlayerRemoteKeyBridge.setHandler { event: KeyEvent ->
            when {
                // Only key-down events are acted on. Key-ups pass through unconsumed.
                event.action != KeyEvent.ACTION_DOWN -> false
                // While a dialog or overlay is open, keys are not consumed, so normal focus
                // navigation handles them.
                pendingNext != null || pendingResume != null || showOptions || showQuality -> false
                event.keyCode == KeyEvent.KEYCODE_MENU -> {
                    showOptions = true
                    true
                }
                event.keyCode == KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    val next = nextEpisodeSelection(current ?: request.selection, qualityPriority)
                    if (next != null) playSelection(next)
                    // The key is consumed only when a next episode exists.
                    next != null
                }
                else -> {
                    // Other keys reveal the controls but return false, so PlayerView still
                    // receives them.
                    showControls = true
                    false
                }
            }
        }
        onDispose { PlayerRemoteKeyBridge.setHandler(null) }
    }

    // Reloads the media item whenever any of these keys changes. That covers the selection's
    // identity, a new progressResetId, a quality URL, a variant or the audio preference. Other
    // changes to current do not reload.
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
        val variants = beforeVariantsSwitch.episode?.variants ?: beforeVariantsSwitch.detail.playback?.filmVersions.orEmpty()
        // Keep the user's chosen variant, but when audio preference is
        // "subbed" use a subtitled variant if one exists for this content.
        val preferredVariant = if (audioTrack == "subbed" &&
            beforeVariantsSwitch.variant.kind.contains("dubbed")
        ) {
            // Takes the first variant that has a non-blank subtitle URL and is subtitled or
            // hardsub. With no variants, or no match, the chosen variant is kept.
            variants.firstOrNull {
                it.subtitleUrl.isNullOrBlank().not() &&
                    (it.kind == "subtitled" || it.kind == "hardsub")
            } ?: beforeVariantsSwitch.variant
        } else {
            beforeVariantsSwitch.variant
        }
        val variant = preferredVariant
        // The stream URL always comes from the selection's quality. Only the subtitle comes from
        // the preferred variant.
        val item = mediaItem(
            beforeVariantsSwitch.quality.url,
            beforeVariantsSwitch.quality.mimeType,
            variant.subtitleUrl,
            variant.subtitleType,
            false
        )
        // Clear the progress key while the new item loads.
        loadedProgressKey = null
        player.setMediaItem(item, (current ?: initialSelection).startPositionMs)
        // The progress key is set only after the new item has been handed to the player.
        loadedProgressKey = progressKey(current ?: initialSelection)
        player.prepare()
        player.playWhenReady = true
    }

    // Applies the volume once at start and again whenever volumePercent changes.
    DisposableEffect(player, volumePercent) {
        applyVolume(volumePercent)
        onDispose { }
    }

    // Polls every 500 ms for the progress bar. Both values are floored at 0 because the player
    // reports a negative duration while it is unknown.
    LaunchedEffect(player, current) {
        while (true) {
            playerPositionMs = player.currentPosition.coerceAtLeast(0)
            playerDurationMs = player.duration.coerceAtLeast(0)
            delay(500L)
        }
    }

    // Saves every 60 s, but only while playing and the screen is resumed.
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

    DisposableEffect(player, current) {
        val progressListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Saves whenever playback stops, whether from a pause, buffering or the end of the
                // item.
                if (!isPlaying) persist()
            }
        }
        player.addListener(progressListener)
        onDispose { player.removeListener(progressListener) }
    }

    // Focus the play-next button, then count down and play the next episode automatically.
    LaunchedEffect(pendingNext) {
        if (pendingNext == null) return@LaunchedEffect
        delay(120)
        runCatching { playNextFocusRequester.requestFocus() }
        playNextCountdown = NEXT_EPISODE_COUNTDOWN
        // Counts down once a second, so the next episode starts about NEXT_EPISODE_COUNTDOWN
        // seconds later. The loop stops early if pendingNext is cleared. Clearing it also changes
        // this effect's key, which cancels the running countdown.
        while (playNextCountdown > 0 && pendingNext != null) {
            delay(1_000)
            playNextCountdown -= 1
        }
        val next = pendingNext
        if (next != null) {
            playSelection(next)
        }
    }

    // Offer the next episode when the current one ends.
    DisposableEffect(player, current, autoNextEpisode) {
        val endListener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // nextEpisodeSelection may return null, in which case no dialog appears.
                if (playbackState == Player.STATE_ENDED && autoNextEpisode) {
                    pendingNext = nextEpisodeSelection(current ?: request.selection, qualityPriority)
                }
            }
        }
        player.addListener(endListener)
        onDispose { player.removeListener(endListener) }
    }

    // The screen stays on only while playing and is released when this effect leaves.
    DisposableEffect(player, view) {
        val playbackListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                view.keepScreenOn = isPlaying
            }

        }
        view.keepScreenOn = player.isPlaying
        player.addListener(playbackListener)
        onDispose {
            view.keepScreenOn = false
            player.removeListener(playbackListener)
        }
    }

    // persist runs before release, while the player still reports its position and duration.
    DisposableEffect(player) {
        onDispose {
            persist()
            player.release()
        }
    }

    // Back closes the quality panel first, then the options panel, and only then saves and exits.
    BackHandler {
        when {
            showQuality -> showQuality = false
            showOptions -> showOptions = false
            else -> {
                persist()
                onExit((current ?: request.selection).postId)
            }
        }
    }

    // A new message restarts the 900 ms timer because the effect is keyed on it.
    LaunchedEffect(playerMessage) {
        if (playerMessage != null) {
            delay(900)
            playerMessage = null
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(true, player) {
                detectTapGestures(
                    onTap = { showControls = !showControls },
                    onDoubleTap = {
                        if (player.isPlaying) {
                            player.pause()
                            playerMessage = "❚❚"
                        } else {
                            player.play()
                            playerMessage = "▶"
                        }
                    },
                )
            }
            .pointerInput(true, volumePercent, brightnessPercent) {
                // Vertical drags change volume on the right half and brightness on the left half.
                detectVerticalDragGestures { change, dragAmount ->
                    change.consume()
                    // Each drag event moves one percent regardless of distance. Dragging up
                    // (negative y) increases the value.
                    val step = if (dragAmount < 0f) 1 else -1
                    // The right half changes volume, the left half changes brightness.
                    if (change.position.x > size.width / 2f) {
                        val target = (volumePercent + step).coerceIn(0, 100)
                        applyVolume(target)
                        playerMessage = "🔊 $target%"
                    } else {
                        brightnessPercent = (brightnessPercent + step).coerceIn(0, 100)
                        (context as? Activity)?.window?.let { window ->
                            window.attributes = window.attributes.apply {
                                // Window brightness runs from 0 to 1, so 70 % becomes 0.7.
                                screenBrightness = brightnessPercent / 100f
                            }
                        }
                        playerMessage = "☀ $brightnessPercent%"
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = true
                    // Keeps showControls in step with PlayerView's own controller, so the info bar
                    // shows and hides with it.
                    setControllerVisibilityListener(
                        PlayerView.ControllerVisibilityListener { visibility ->
                            showControls = visibility == View.VISIBLE
                        }
                    )
                }
            },
            update = { playerView ->
                playerView.player = player
                playerView.subtitleView?.visibility = if (subtitlesHidden) View.GONE else View.VISIBLE
            }
        )
        CastPlaybackButton(
            selection = current ?: request.selection,
            player = player,
            allowLocalInCast = false,
            subtitleSourceUrl = castSubtitleUrlFor(current ?: request.selection, audioTrack),
        )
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
        // Forced left-to-right so the bar fills from the left even under a right-to-left locale.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            LinearProgressIndicator(
                progress = {
                    if (playerDurationMs > 0L) {
                        (playerPositionMs.toFloat() / playerDurationMs.toFloat()).coerceIn(0f, 1f)
                    } else {
                        // Empty while the duration is still unknown.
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
        if (pendingResume != null) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.66f)
                    .background(Color(0xF21B1B1B), RoundedCornerShape(20.dp))
                    .border(2.dp, getGold(), RoundedCornerShape(20.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("این قسمت قبلاً دیده شده است", color = getGold(), fontSize = 24.sp)
                Text("پخش از ابتدا انجام شود یا از محل ذخیره\u200cشده ادامه پیدا کند؟", color = Color.White, fontSize = 18.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // A fresh progressResetId makes the reload effect run again even when every
                    // other key is unchanged. That is how the same episode restarts from 0.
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
                    .border(2.dp, getGold(), RoundedCornerShape(20.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("رفتن به قسمت بعدی", color = getGold(), fontSize = 24.sp)
                Text("قسمت بعدی با همین نسخه و کیفیت تا $playNextCountdown ثانیه دیگر پخش می\u200cشود.", color = Color.White, fontSize = 18.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // pendingNext is cleared before playing, so the countdown effect restarts with
                    // null, returns, and cannot start the same episode a second time.
                    ChoiceButton("پخش قسمت بعدی", true, modifier = Modifier.focusRequester(playNextFocusRequester), onClick = {
                        val selectedNext = pendingNext
                        pendingNext = null
                        selectedNext?.let { playSelection(it) }
                    })
                    // Stop dismisses the offer and pauses, without moving to the next episode.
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
        // Empty when the selection has neither a season title nor an episode title.
        val playbackInfo = listOfNotNull(activePlaylistTitle, activeEpisodeTitle).joinToString("، ")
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
                ChoiceButton(
                    "↩  ${activeSelection.detail.card.title}",
                    false,
                    onClick = {
                        persist()
                        onExit(activeSelection.postId)
                    },
                )
            }
        }

        if (showQuality) {
            // Switching quality keeps the current position, so playback resumes in place.
            val sel = current ?: request.selection
            PlayerQualityOptions(
                selection = sel,
                onSelect = { quality ->
                    applySelected(
                        sel.copy(
                            quality = quality,
                            startPositionMs = player.currentPosition.coerceAtLeast(0L),
                        )
                    )
                },
                onDismiss = { showQuality = false },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        if (showOptions) {
            PlayerOptions(
                selection = current ?: request.selection,
                qualityPriority = qualityPriority,
                progress = request.progress.withLiveProgress(
                    selection = current ?: request.selection,
                    positionMs = if (progressTracker.isCompleted(progressKey(current ?: request.selection))) {
                        player.duration.coerceAtLeast(0)
                    } else {
                        player.currentPosition
                    },
                    durationMs = player.duration.coerceAtLeast(0)
                ),
                onSelect = { applySelected(it) },
                selectedAudioTrack = audioTrack,
                onAudioTrackChange = { value ->
                    // Keep the current position so the reloaded item resumes where it was.
                    current = current?.copy(startPositionMs = player.currentPosition.coerceAtLeast(0L))
                    audioTrack = value
                    playbackPreferences.edit().putString("dubbed_subtitle", value).apply()
                },
                selectedSubtitleSize = subtitleSize,
                onSubtitleSizeChange = {
                    subtitleSize = it
                    playbackPreferences.edit().putString("subtitle_size", it).apply()
                },
                selectedSubtitleBackground = subtitleBackground,
                onSubtitleBackgroundChange = {
                    subtitleBackground = it
                    playbackPreferences.edit().putString("subtitle_background", it).apply()
                },
                selectedSubtitleColor = subtitleColor,
                onSubtitleColorChange = {
                    subtitleColor = it
                    playbackPreferences.edit().putString("subtitle_color", it).apply()
                },
                onDismiss = { showOptions = false },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * In seconds.
 */
private const val NEXT_EPISODE_COUNTDOWN = 10
