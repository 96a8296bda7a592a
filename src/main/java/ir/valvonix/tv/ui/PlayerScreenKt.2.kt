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
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import ir.valvonix.tv.data.PlaybackSelection

// Builds the PlayerView and wires its transport buttons, remote keys and extra controls.
private fun createPlayerView(
    player: ExoPlayer,
    request: PlayerRequest,
    quality: List<String>,
    currentSelectionState: MutableState<PlaybackSelection?>,
    qualityHeights: Map<String, Long>,
    preferences: SharedPreferences,
    progressTracker: PlaybackProgressTracker,
    onPersistProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    titleSubtitle: MutableState<String>,
    settingsOpen: MutableState<Boolean>,
    qualityOpen: MutableState<Boolean>,
    lastResolvedSelection: MutableState<PlaybackSelection?>,
    pendingEpisode: MutableState<PlaybackSelection?>,
    showControls: MutableState<Boolean>,
    context: Context,
    isCompact: Boolean,
    onOpenExternalPlayer: ((PlaybackSelection) -> Unit)?,
    selection: PlaybackSelection,
    fillVideo: MutableState<Boolean>,
    tvPairingOpen: MutableState<Boolean>,
    volumeLevel: MutableState<Int>,
    maxVolume: Int,
    audioManager: AudioManager,
    preferences2: SharedPreferences,
    viewContext: Context,
): PlayerView {
    return PlayerView(viewContext).apply {
        this@apply.player = player
        useController = true
        // The controls hide after 5 seconds without interaction.
        setControllerShowTimeoutMs(5_000)

        // Enables the button, makes it focusable, replaces its click action and adds the orange
        // focus highlight with a black icon tint.
        fun configureTransportButton(id: Int, action: () -> Unit) {
            findViewById<View>(id)?.apply {
                isEnabled = true
                alpha = 1f
                isFocusable = true
                setOnClickListener { action() }
                setOnFocusChangeListener { view, hasFocus ->
                    view.setBackgroundColor(if (hasFocus) Color.rgb(255, 122, 0) else Color.TRANSPARENT)
                    (view as? ImageButton)?.setColorFilter(
                        if (hasFocus) Color.BLACK else Color.WHITE
                    )
                }
            }
        }

        fun refreshTransportButtons() {
            configureTransportButton(androidx.media3.ui.R.id.exo_prev) {
                // Until a selection has been made, the request's own selection counts as the
                // active one.
                val active = currentSelectionState.value ?: request.selection
                previousEpisodeSelection(active, quality)?.let {
                    playSelection(
                        qualityHeights,
                        request,
                        preferences,
                        currentSelectionState,
                        progressTracker,
                        player,
                        onPersistProgress,
                        titleSubtitle,
                        settingsOpen,
                        qualityOpen,
                        lastResolvedSelection,
                        pendingEpisode,
                        it,
                    )
                }
            }
            // Next only stages the episode in pendingEpisode, while previous starts it at once
            // through playSelection; when either helper returns null the press does nothing.
            configureTransportButton(androidx.media3.ui.R.id.exo_next) {
                val active = currentSelectionState.value ?: request.selection
                nextEpisodeSelection(active, quality)?.let { pendingEpisode.value = it }
            }
            // These three keep the player's own click handling; only focus and the focus highlight
            // are added.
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
        refreshTransportButtons()

        // The controller updates its buttons on these player events, so the enabled state,
        // focusability and click actions are re-applied after each one.
        player.addListener(object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) = refreshTransportButtons()
            override fun onPlaybackStateChanged(playbackState: Int) = refreshTransportButtons()
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = refreshTransportButtons()
        })

        // The view takes focus so that D-pad key events reach the key listener below.
        isFocusable = true
        requestFocus()

        // Remote and D-pad keys are handled by handleRemoteKey.
        setOnKeyListener { _, _, event ->
            handleRemoteKey(
                player,
                request,
                quality,
                currentSelectionState,
                pendingEpisode,
                qualityHeights,
                preferences,
                progressTracker,
                onPersistProgress,
                titleSubtitle,
                settingsOpen,
                qualityOpen,
                lastResolvedSelection,
                showControls,
                event,
            )
        }

        // The built-in settings button is replaced by the app's own controls.
        findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.let { settings ->
            val parent = settings.parent as? ViewGroup
            // When the settings button has no ViewGroup parent the index is -1, nothing is
            // replaced and the built-in button stays.
            val index = parent?.indexOfChild(settings) ?: -1
            if (parent != null && index >= 0) {
                val density = resources.displayMetrics.density
                // This is the removed button's own params object, so the width change also applies
                // to it; the new button reuses it. With density 2.0 the width becomes 336 px.
                val settingsLayoutParams = settings.layoutParams
                settingsLayoutParams.width = (168 * density).toInt()
                val settingsButton = Button(context).apply {
                    // The label mentions seasons and episodes only when the playback has at least
                    // one season.
                    text = if (selection.detail.playback?.seasons.orEmpty().isNotEmpty()) "نسخه، فصل و قسمت" else "نسخه"
                    textSize = 12f
                    isAllCaps = false
                    setTextColor(Color.WHITE)
                    backgroundTintList = ColorStateList.valueOf(Color.rgb(55, 55, 55))
                    layoutParams = settingsLayoutParams
                    isFocusable = true
                    contentDescription = text
                    setOnFocusChangeListener { view, hasFocus ->
                        (view as Button).backgroundTintList = ColorStateList.valueOf(
                            if (hasFocus) Color.rgb(255, 122, 0) else Color.rgb(55, 55, 55)
                        )
                        view.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
                    }
                    setOnClickListener { settingsOpen.value = true }
                }
                // The old button is removed first, so index now marks the free slot where the new
                // controls go.
                parent.removeViewAt(index)
                if (isCompact) {
                    // Compact order from the old slot is fill, cast, external player, TV, quality,
                    // settings; cast and external player are skipped when unavailable.
                    var controlIndex = index
                    // Inserts at the running position, clamped to the current child count.
                    fun addControl(control: View) {
                        // Clamping keeps the position valid if fewer children exist than the
                        // running index.
                        parent.addView(control, minOf(controlIndex, parent.childCount))
                        controlIndex++
                    }
                    addControl(fillButton(context, density, settings, fillVideo))
                    castButton(context, density, settings)?.let { addControl(it) }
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
                                qualityHeights = qualityHeights,
                                onPersistProgress = onPersistProgress,
                                titleSubtitle = titleSubtitle,
                            )
                        )
                    }
                    addControl(tvButton(context, density, settings, tvPairingOpen))
                    addControl(qualityButton(context, request, density, settings, currentSelectionState, qualityOpen))
                    addControl(settingsButton)
                } else {
                    // The wide layout uses fixed slots from the old position: volume down, volume
                    // up, fill, then settings.
                    parent.addView(
                        volumeButton(context, density, settings, volumeLevel, maxVolume, audioManager, player, preferences2, "🔉", -10),
                        index,
                    )
                    parent.addView(
                        volumeButton(context, density, settings, volumeLevel, maxVolume, audioManager, player, preferences2, "🔊", 10),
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

        findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.let { view ->
            (view as? DefaultTimeBar)?.apply {
                setPlayedColor(Color.rgb(255, 122, 0))
                setScrubberColor(Color.rgb(255, 122, 0))
                setBufferedColor(Color.rgb(255, 190, 120))
            }
        }
        // This keeps showControls in step with the controller's visibility.
        setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            showControls.value = visibility == View.VISIBLE
        })
    }
}

private fun qualityButton(context: Context, request: PlayerRequest, density: Float, template: View, currentSelectionState: MutableState<PlaybackSelection?>, qualityOpen: MutableState<Boolean>): Button = Button(context).apply {
    tag = "ef_quality_button"
    // The text falls back from the label to the quality value, and then to a fixed text when both
    // are blank.
    text = (currentSelectionState.value ?: request.selection).quality.label.ifBlank { (currentSelectionState.value ?: request.selection).quality.quality }.ifBlank { "کیفیت" }
    textSize = 11f
    isAllCaps = false
    contentDescription = "تغییر کیفیت پخش"
    setTextColor(Color.WHITE)
    backgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(55, 55, 55))
    // Height comes from the replaced settings button so the new control lines up with the row.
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
        // The step is added to the current level; the toast then shows the level as left by
        // applyVolume.
        applyVolume(maxVolume, audioManager, player, preferences, volumeLevel, volumeLevel.value + value)
        Toast.makeText(context, "میزان صدا: ${volumeLevel.value}٪", Toast.LENGTH_SHORT).show()
    }
}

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
        // The toast reads the state after the toggle, so it describes the new mode.
        fillVideo.value = !fillVideo.value
        Toast.makeText(
            context,
            if (fillVideo.value) "تصویر پر شد" else "اندازه عادی تصویر",
            Toast.LENGTH_SHORT,
        ).show()
    }
}

private fun tvButton(
    context: Context,
    density: Float,
    template: View,
    tvPairingOpen: MutableState<Boolean>,
): Button = Button(context).apply {
    text = "TV"
    textSize = 12f
    isAllCaps = false
    contentDescription = "پخش روی تلویزیون Samsung یا LG"
    setTextColor(Color.WHITE)
    backgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(55, 55, 55))
    layoutParams = android.view.ViewGroup.LayoutParams((72 * density).toInt(), template.layoutParams.height)
    setOnClickListener { tvPairingOpen.value = true }
}

private fun castButton(context: Context, density: Float, template: View): MediaRouteButton? {
    // Cast needs Google Play Services; without them no button is added.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) return null
    // Any exception while building or wiring the route button gives null, and the row is built
    // without cast.
    return runCatching {
        MediaRouteButton(context).apply {
            contentDescription = "پخش با Google Cast"
            layoutParams = android.view.ViewGroup.LayoutParams((72 * density).toInt(), template.layoutParams.height)
            // The application context is passed so the cast setup does not hold this view's
            // context.
            CastButtonFactory.setUpMediaRouteButton(context.applicationContext, this)
        }
    }.getOrElse { null }
}

private fun externalPlayerButton(
    context: Context,
    density: Float,
    template: View,
    request: PlayerRequest,
    player: ExoPlayer,
    onOpenExternalPlayer: ((PlaybackSelection) -> Unit)?,
    currentSelectionState: MutableState<PlaybackSelection?>,
    progressTracker: PlaybackProgressTracker,
    qualityHeights: Map<String, Long>,
    onPersistProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    titleSubtitle: MutableState<String>,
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
        // The position is never negative; it is passed on so the other player can resume there.
        val position = player.currentPosition.coerceAtLeast(0L)
        // Progress is saved only when the duration is known; an unknown duration is reported as a
        // negative value and is skipped.
        if (player.duration.coerceAtLeast(0L) > 0L) {
            persist(currentSelectionState, request, progressTracker, player, qualityHeights, onPersistProgress, titleSubtitle)
        }
        // Playback pauses before the hand-off so both players do not play at once.
        player.pause()
        onOpenExternalPlayer?.invoke(selection.copy(playbackPositionMs = position))
    }
}
