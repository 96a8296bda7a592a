/*
 * Mirrors playback of a PlaybackSelection onto a Cast receiver and shows a route button for
 * picking one. A session listener keeps activeCastSession current. A key built from the session id
 * and selection fields decides when media must be loaded again. A second effect polls the receiver
 * position every five seconds and seeks the local ExoPlayer to it. When a session is ending, the
 * receiver position is copied back so local playback resumes near where casting stopped.
 */
package ir.valvonix.tv.cast

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.images.WebImage
import ir.valvonix.tv.data.PlaybackSelection
import kotlinx.coroutines.delay

@Composable
fun CastPlaybackButton(
    selection: PlaybackSelection,
    player: ExoPlayer,
    modifier: Modifier = Modifier,
    showButton: Boolean = true,
    castSubtitleUrl: String = selection.variant.castSubtitleUrl
) {
    val context = LocalContext.current
    // Any exception from getSharedInstance leaves castContext null; then no listener is
    // registered, no session is ever set and the button is not drawn.
    val castContext = remember {
        runCatching { CastContext.getSharedInstance(context) }.getOrNull()
    }
    // Seeded from the current session so a receiver that is already connected is picked up on
    // first composition, without waiting for a listener callback.
    var activeCastSession by remember {
        mutableStateOf(castContext?.sessionManager?.currentCastSession)
    }
    // Key of the last media sent to the receiver; empty means nothing is loaded for this session,
    // so clearing it forces the next load.
    var loadedCastKey by remember { mutableStateOf("") }

    // Keyed on castContext so the listener is registered once per context and removed on dispose.
    DisposableEffect(castContext) {
        val sessionManager = castContext?.sessionManager
        val listener = object : SessionManagerListener<CastSession> {
            override fun onSessionStarting(session: CastSession) = Unit
            // Clearing loadedCastKey lets the load effect send the current selection to the new
            // session.
            override fun onSessionStarted(session: CastSession, sessionId: String) {
                activeCastSession = session
                loadedCastKey = ""
            }

            override fun onSessionStartFailed(session: CastSession, error: Int) {
                activeCastSession = null
            }

            // Runs before the session closes, while remoteMediaClient can still report a position;
            // a position of 0 or a missing client leaves the local position untouched.
            override fun onSessionEnding(session: CastSession) {
                val cast = session.remoteMediaClient
                val castPosition = cast?.approximateStreamPosition ?: 0L
                if (castPosition > 0L) {
                    player.seekTo(castPosition)
                }
            }

            override fun onSessionEnded(session: CastSession, error: Int) {
                activeCastSession = null
                loadedCastKey = ""
            }

            override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
            // Resumed sessions keep loadedCastKey, so media already loaded is not sent again
            // unless the key differs.
            override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
                activeCastSession = session
            }

            override fun onSessionResumeFailed(session: CastSession, error: Int) {
                activeCastSession = null
            }

            override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
        }
        sessionManager?.addSessionManagerListener(listener, CastSession::class.java)
        onDispose { sessionManager?.removeSessionManagerListener(listener, CastSession::class.java) }
    }

    val currentCastKey = activeCastSession?.let { session ->
        buildString {
            append(session.sessionId)
            append(':')
            append(selection.postId)
            append(':')
            append(selection.seasonNo)
            append(':')
            append(selection.episodeNo)
            append(':')
            append(selection.variant.key)
            append(':')
            append(selection.quality.url)
            append(':')
            append(castSubtitleUrl)
        }
    }.orEmpty()

    LaunchedEffect(activeCastSession, currentCastKey) {
        val session = activeCastSession ?: return@LaunchedEffect
        // Skips when the key matches what was last loaded, so recompositions do not restart
        // playback on the receiver.
        if (currentCastKey.isBlank() || loadedCastKey == currentCastKey) return@LaunchedEffect
        val cast = session.remoteMediaClient ?: return@LaunchedEffect
        val title = selection.displayTitle
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, title)
            putString(MediaMetadata.KEY_SUBTITLE, selection.quality.label.ifBlank { selection.quality.quality })
            selection.detail.card.poster?.takeIf { it.isNotBlank() }?.let { poster ->
                addImage(WebImage(Uri.parse(poster)))
            }
        }
        // The subtitle is sent as a single WebVTT text track with id 1, and that id is reused for
        // the active track ids below.
        val tracks = if (castSubtitleUrl.isBlank()) emptyList() else listOf(
            MediaTrack.Builder(1L, MediaTrack.TYPE_TEXT)
                .setName("فارسی")
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                .setContentId(castSubtitleUrl)
                .setContentType("text/vtt")
                .setLanguage("fa")
                .build()
        )
        val mediaInfo = MediaInfo.Builder(selection.quality.url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(selection.quality.mimeType.ifBlank { "video/mp4" })
            .setMetadata(metadata)
            .setMediaTracks(tracks)
            .build()
        // Starts at the later of the local position and the saved start, e.g. 90000 ms local
        // against 60000 ms saved gives 90000.
        val request = MediaLoadRequestData.Builder()
            .setMediaInfo(mediaInfo)
            .setAutoplay(true)
            .setCurrentTime(maxOf(player.currentPosition, selection.startPositionMs))
            .apply { if (tracks.isNotEmpty()) setActiveTrackIds(longArrayOf(1L)) }
            .build()
        // Pausing keeps the local player from playing alongside the receiver.
        player.pause()
        // Once the load succeeds, track 1 is activated again, so subtitles are switched on through
        // both the request and this call.
        cast.load(request).setResultCallback { result ->
            if (result.status.isSuccess && tracks.isNotEmpty()) {
                cast.setActiveMediaTracks(longArrayOf(1L))
            }
        }
        // Recorded when the load is issued, not when it succeeds, and in the same format as
        // currentCastKey so the comparison above matches.
        loadedCastKey = "${session.sessionId}:${selection.postId}:${selection.seasonNo}:${selection.episodeNo}:${selection.variant.key}:${selection.quality.url}:$castSubtitleUrl"
    }

    // Keeps the local player in step with the receiver while a cast session is active.
    LaunchedEffect(activeCastSession) {
        // The first poll comes five seconds after a session appears; zero positions are skipped so
        // a receiver that reports nothing does not rewind the local player.
        if (activeCastSession == null) return@LaunchedEffect
        delay(5_000)
        while (true) {
            val cast = activeCastSession?.remoteMediaClient
            val castPosition = cast?.approximateStreamPosition ?: 0L
            if (castPosition > 0L) {
                player.seekTo(castPosition)
            }
            // Any change of activeCastSession cancels and restarts this effect; the null check
            // also ends the loop.
            if (activeCastSession == null) break
            delay(5_000)
        }
    }

    // showButton hides only the button; session tracking, loading and polling still run.
    if (castContext != null && showButton) {
        Box(
            modifier
                .size(46.dp)
                .background(Color.White.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Wraps the View-based MediaRouteButton; the setup call wires it to Cast route
            // discovery using the composable's context rather than viewContext.
            AndroidView(
                factory = { viewContext ->
                    MediaRouteButton(viewContext).also { button ->
                        CastButtonFactory.setUpMediaRouteButton(context, button)
                    }
                },
                modifier = Modifier.size(42.dp)
            )
        }
    }
}
