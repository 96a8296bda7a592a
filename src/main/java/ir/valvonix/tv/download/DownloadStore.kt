/*
 * Keeps one process-wide Media3 download setup: a SimpleCache under filesDir, its database, and a
 * DownloadManager with an HTTP source, all built once by initialize. Requests to add, pause,
 * resume or remove go to EhsanDownloadService as intents rather than to the manager directly, and
 * subtitles are fetched separately on an IO coroutine. Each change the manager reports makes
 * publish rebuild the downloads StateFlow from the download index, decoding each request's JSON
 * payload back into metadata. initialize must run before any other member, since the context,
 * cache and manager are lateinit and reading them earlier throws.
 */
package ir.valvonix.tv.download

import android.content.Context
import android.net.Uri
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import ir.valvonix.tv.data.DownloadMetadata
import ir.valvonix.tv.data.OfflineDownload
import ir.valvonix.tv.data.PlaybackSelection
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

@OptIn(UnstableApi::class)
object DownloadStore {
    /**
     * Stop reason sent by pause; any value other than Download.STOP_REASON_NONE keeps the manager
     * from running the download until resume clears it.
     */
    const val STOP_REASON_PAUSED = 1001

    /**
     * The SupervisorJob keeps one failed subtitle fetch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableDownloads = MutableStateFlow<List<OfflineDownload>>(emptyList())
    val downloads: StateFlow<List<OfflineDownload>> = mutableDownloads

    private lateinit var appContext: Context
    private lateinit var databaseProvider: StandaloneDatabaseProvider
    private lateinit var downloadCache: SimpleCache
    lateinit var downloadManager: DownloadManager
        private set

    /**
     * Synchronized and guarded by the manager's initialization, so the service and the app can
     * both call it and only the first call builds the cache and manager.
     */
    @Synchronized
    fun initialize(context: Context) {
        if (::downloadManager.isInitialized) return
        appContext = context.applicationContext
        databaseProvider = StandaloneDatabaseProvider(appContext)
        downloadCache = SimpleCache(File(appContext.filesDir, "offline_video"), NoOpCacheEvictor(), databaseProvider)
        downloadManager = DownloadManager(
            appContext,
            databaseProvider,
            downloadCache,
            httpFactory(),
            Executors.newFixedThreadPool(3),
        ).apply {
            maxParallelDownloads = 2
            addListener(object : DownloadManager.Listener {
                // Each change republishes the whole list from the download index rather than
                // patching one entry.
                override fun onDownloadChanged(manager: DownloadManager, download: Download, throwable: Exception?) = publish()
                override fun onDownloadRemoved(manager: DownloadManager, download: Download) = publish()
            })
        }
        // Fills the flow with downloads already in the index from earlier runs, before any
        // listener event arrives.
        publish()
    }

    /**
     * Player source that reads cached bytes first and goes to HTTP for the rest; with
     * FLAG_IGNORE_CACHE_ON_ERROR a cache read error falls back to the network instead of failing
     * playback.
     */
    fun cacheDataSourceFactory(): DataSource.Factory =
        CacheDataSource.Factory()
            .setCache(downloadCache)
            .setUpstreamDataSourceFactory(httpFactory())
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    @Throws(JSONException::class)
    fun add(selection: PlaybackSelection, userId: Long) {
        // The same user, post, season, episode, version and quality always give the same id, so
        // repeated adds reuse one download and one subtitle file; for example user 7, post 42,
        // season 1, episode 3, version 0 and quality 720p give 7_42_1_3_0_720p. A blank quality
        // falls back to its label.
        val stableId = listOf(
            userId,
            selection.postId,
            selection.seasonNo,
            selection.episodeNo,
            selection.versionNo,
            selection.quality.quality.ifBlank { selection.quality.label },
        ).joinToString("_")
        // Only a selection with a subtitle address gets a path, and the path is stored in the
        // metadata before the fetch, so it can name a file not yet written.
        val subtitleFile = if (selection.variant.subtitleUrl.isNullOrBlank()) {
            null
        } else {
            File(subtitleDirectory(), "$stableId.${subtitleExtension(selection.variant.subtitleType)}")
        }
        val metadata = DownloadMetadata(
            id = stableId,
            userId = userId,
            postId = selection.postId,
            title = selection.detail.card.title,
            subtitle = selection.episode?.let { "${selection.season?.title}، ${it.title}" }.orEmpty(),
            poster = selection.detail.card.poster,
            itemType = selection.itemType,
            seasonNo = selection.seasonNo,
            episodeNo = selection.episodeNo,
            versionNo = selection.versionNo,
            versionTitle = selection.variant.title,
            qualityLabel = selection.quality.quality.ifBlank { selection.quality.label },
            videoUrl = selection.quality.url,
            mimeType = selection.quality.mimeType.ifBlank { MimeTypes.VIDEO_MP4 },
            subtitleUrl = selection.variant.subtitleUrl,
            subtitleType = selection.variant.subtitleType.orEmpty(),
            subtitleFilePath = subtitleFile?.absolutePath.orEmpty(),
        )
        // The metadata JSON travels in the request's data bytes, which the index keeps with the
        // download; publish reads it back from there.
        val request = DownloadRequest.Builder(stableId, Uri.parse(selection.quality.url))
            .setMimeType(metadata.mimeType)
            .setData(metadata.toJson().toString().toByteArray())
            .build()
        EhsanDownloadService.sendAdd(appContext, request)
        // The subtitle fetch is not tracked by the manager, so its failure leaves the video
        // download unaffected.
        subtitleFile?.let { scope.launch { downloadSubtitle(metadata.subtitleUrl, it) } }
    }

    fun pause(id: String) = EhsanDownloadService.sendStopReason(appContext, id, STOP_REASON_PAUSED)

    fun resume(id: String) = EhsanDownloadService.sendStopReason(appContext, id, Download.STOP_REASON_NONE)

    fun remove(id: String) = EhsanDownloadService.sendRemove(appContext, id)

    /**
     * Searches the last published list, so it can lag the manager until the next publish.
     */
    fun find(id: String): OfflineDownload? = mutableDownloads.value.firstOrNull { it.metadata.id == id }

    /**
     * The finished download of this video URL, which the player then reads from the cache; the
     * URL is also the download's cache key.
     */
    fun completed(videoUrl: String): OfflineDownload? =
        mutableDownloads.value.firstOrNull { it.metadata.videoUrl == videoUrl && it.state == Download.STATE_COMPLETED }

    /** Also called while the downloads page is shown, as the manager reports progress only on changes of state. */
    fun publish() {
        // Before initialize there is nothing to read, so the flow keeps its current value.
        if (!::downloadManager.isInitialized) return
        // The index holds a running download's progress as of its last change; the manager's own copy moves as it runs.
        val running = downloadManager.currentDownloads.associateBy { it.request.id }
        // The cursor is walked to the end and closed by use; entries whose data does not decode as
        // metadata are dropped, and the list is ordered by largest post id first.
        mutableDownloads.value = downloadManager.downloadIndex.getDownloads().use { c -> generateSequence { c.takeIf { it.moveToNext() }?.download }.toList() }
            .map { running[it.request.id] ?: it }
            .mapNotNull { download -> metadata(download)?.let { OfflineDownload(it, download.state, download.percentDownloaded, download.bytesDownloaded, download.contentLength, download.stopReason, download.failureReason) } }
            .sortedByDescending { it.metadata.postId }
    }

    /**
     * Any parse failure, including data that is not JSON, yields null instead of throwing.
     */
    private fun metadata(download: Download): DownloadMetadata? =
        runCatching { DownloadMetadata.fromJson(JSONObject(download.request.data.decodeToString())) }.getOrNull()

    private fun httpFactory(): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent("ValvoNixTV/1.0.5")
            .setConnectTimeoutMs(20_000)
            .setReadTimeoutMs(30_000)
            .setAllowCrossProtocolRedirects(true)

    private fun subtitleDirectory(): File =
        File(appContext.filesDir, "offline_subtitles").apply { mkdirs() }

    /**
     * Any type containing vtt, in any case, gives vtt; null or anything else gives srt, so
     * text/vtt gives vtt and application/x-subrip gives srt.
     */
    private fun subtitleExtension(type: String?): String =
        if (type?.contains("vtt", ignoreCase = true) == true) "vtt" else "srt"

    private fun downloadSubtitle(url: String, destination: File) {
        // An existing file is kept, so adding the same selection again does not fetch the subtitle
        // twice. An address that is no URL skips the subtitle.
        if (url.isBlank() || destination.exists()) return
        // A malformed address or a connection that is not HTTP makes the parse or cast fail, so
        // the method returns without writing a file.
        val connection = runCatching { URI.create(url).toURL().openConnection() as HttpURLConnection }.getOrNull() ?: return
        try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "ValvoNixTV/1.0.5")
            connection.inputStream.use { input -> destination.outputStream().use(input::copyTo) }
        } catch (e: Exception) {
            // Drop a partial file so a later attempt starts over
            destination.delete()
        } finally {
            connection.disconnect()
        }
    }
}
