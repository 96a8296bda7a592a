/*
 * Runs public downloads in a started service, with one worker thread per row. An intent carries an
 * action and a row id: START or RESUME begins a transfer, while PAUSE and STOP set its cancel flag
 * and write PAUSED or FAILED to the row, and STOP also deletes the partial file. The worker
 * streams the HTTP body into the partial file, writes progress about twice a second, and publishes
 * the finished file. The shared active map ties intents to running workers, and a per-id lock
 * keeps two workers off one partial file.
 */
package ir.valvonix.tv.download

import android.app.DownloadManager
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import ir.valvonix.tv.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The app's own downloader for public downloads: it fetches a PublicDownloadStore row over HTTP
 * into File(cacheDir, "ef-download-<id>.part"), resuming with Range after a pause, and on
 * completion publishes the file to the public Downloads folder and stores its uri in local_uri.
 */
class DownloadService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // -1 stands for a missing intent or a missing id extra.
        val id = intent?.getLongExtra(EXTRA_ID, -1L) ?: -1L
        when (intent?.action) {
            ACTION_START, ACTION_RESUME -> begin(id)
            ACTION_PAUSE -> halt(id, DownloadManager.STATUS_PAUSED, "")
            ACTION_STOP -> {
                halt(id, DownloadManager.STATUS_FAILED, "دانلود لغو شد.")
                partFile(this, id).delete()
            }
        }
        // stopSelf(startId) does not stop the service if a newer start has arrived since, and it
        // is called only while no transfer runs.
        if (active.isEmpty()) stopSelf(startId)
        // After the system kills the process, the service is not restarted without a new intent.
        return START_NOT_STICKY
    }

    private fun begin(id: Long) {
        // This same flag instance is registered in active and handed to the worker, so a halt that
        // sets it reaches this worker.
        val cancelled = AtomicBoolean(false)
        // A row that is already downloading keeps its transfer.
        if (PublicDownloadStore.find(this, id) == null || active.putIfAbsent(id, cancelled) != null) return
        // The row is reset to pending with any old error and speed cleared before the thread
        // starts.
        PublicDownloadStore.update(this, id) { row ->
            row.put("status", DownloadManager.STATUS_PENDING).put("error", "").put("speed", 0L)
        }
        startInForeground()
        thread(name = "ef-download-$id") {
            try {
                // A transfer paused a moment ago may still be writing the partial file; this one
                // waits for it to let go.
                synchronized(partLock(id)) { download(applicationContext, id, cancelled) }
            } finally {
                // Removes the entry only if it still holds this worker's flag. After a pause and a
                // quick resume, the map may hold the new transfer's flag, and that entry must
                // stay.
                active.remove(id, cancelled)
                // The emptiness check runs on the main thread, so only the last finishing worker
                // leaves the foreground and stops the service.
                Handler(Looper.getMainLooper()).post {
                    if (active.isEmpty()) {
                        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        }
    }

    /**
     * Stops a running transfer; the worker leaves the row to this status. The partial file stays,
     * so a later resume continues from it.
     */
    private fun halt(id: Long, status: Int, error: String) {
        // remove returns null when nothing runs; the row is updated anyway. Otherwise the worker
        // sees the flag at its next loop check.
        active.remove(id)?.set(true)
        // The worker checks the flag before each of its own writes, so the status written here is
        // not overwritten.
        PublicDownloadStore.update(this, id) { row ->
            row.put("status", status).put("speed", 0L).put("error", error)
        }
    }

    private fun startInForeground() {
        // The channel must exist before a notification on it is posted on API 26 and later.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.download_channel_name))
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download_notification)
            .setContentTitle(getString(R.string.download_notification))
            .setOngoing(true)
            .build()
        // Foreground service types exist only from API 29; 0 is passed before that.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    companion object {
        const val ACTION_START = "ir.valvonix.download.START"
        const val ACTION_PAUSE = "ir.valvonix.download.PAUSE"
        const val ACTION_RESUME = "ir.valvonix.download.RESUME"
        const val ACTION_STOP = "ir.valvonix.download.STOP"
        private const val EXTRA_ID = "id"
        private const val CHANNEL_ID = "valvonix_public_downloads"
        private const val NOTIFICATION_ID = 2103

        // Running transfers by row id with their cancel flags; shared by every instance, so a
        // pause reaches a transfer whichever start began it.
        private val active = ConcurrentHashMap<Long, AtomicBoolean>()
        /**
         * Holds one lock object per id, created on first use and kept; it is guarded by its own
         * monitor in partLock.
         */
        private val partLocks = HashMap<Long, Any>()

        internal fun partFile(context: Context, id: Long) = File(context.cacheDir, "ef-download-$id.part")

        private fun partLock(id: Long): Any = synchronized(partLocks) { partLocks.getOrPut(id) { Any() } }

        fun start(context: Context, action: String, id: Long) {
            context.startService(Intent(context, DownloadService::class.java).setAction(action).putExtra(EXTRA_ID, id))
        }

        private fun download(context: Context, id: Long, cancelled: AtomicBoolean) {
            // A row deleted before the worker starts ends the transfer without any write.
            val item = PublicDownloadStore.find(context, id) ?: return
            val part = partFile(context, id)
            // File.length is 0 when there is no partial file, so a first start sends no Range.
            var downloaded = part.length()
            val connection = URL(item.url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 20_000
                connection.readTimeout = 30_000
                connection.instanceFollowRedirects = true
                // With a 1,000,000-byte partial file this sends "bytes=1000000-". A 206 answer
                // with Content-Length 4,000,000 then gives a total of 5,000,000.
                if (downloaded > 0L) connection.setRequestProperty("Range", "bytes=$downloaded-")
                val code = connection.responseCode
                // A 200 answer to a Range request is the whole file, so the partial file starts over.
                if (code == HttpURLConnection.HTTP_OK) downloaded = 0L
                else if (code != HttpURLConnection.HTTP_PARTIAL) throw IOException("HTTP $code")
                val length = connection.contentLengthLong
                // An unknown length (-1) is stored as a total of 0.
                val total = if (length >= 0L) downloaded + length else 0L
                val started = downloaded
                // The flag check stops a pause that arrived during the connect from being
                // overwritten with RUNNING.
                PublicDownloadStore.update(context, id) { row ->
                    if (!cancelled.get()) row.put("status", DownloadManager.STATUS_RUNNING).put("downloaded", started).put("total", total)
                }
                connection.inputStream.use { input ->
                    FileOutputStream(part, downloaded > 0L).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var windowStart = System.nanoTime()
                        var windowBytes = 0L
                        while (!cancelled.get()) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            windowBytes += read
                            val elapsed = System.nanoTime() - windowStart
                            // Progress and speed are written twice a second, not for every buffer.
                            if (elapsed >= 500_000_000L) {
                                // Bytes per second. For example, 3,000,000 bytes over 600,000,000
                                // ns gives 3,000,000 × 1e9 / 6e8 = 5,000,000.
                                val speed = windowBytes * 1_000_000_000L / elapsed
                                // A val copy, so the lambda reads this count and not later changes
                                // to downloaded.
                                val soFar = downloaded
                                PublicDownloadStore.update(context, id) { row ->
                                    if (!cancelled.get()) row.put("downloaded", soFar).put("speed", speed)
                                }
                                windowStart = System.nanoTime()
                                windowBytes = 0L
                            }
                        }
                    }
                }
                // A pause or stop already wrote the row's status; only the byte count is brought up
                // to date.
                if (cancelled.get()) {
                    val soFar = downloaded
                    PublicDownloadStore.update(context, id) { row -> row.put("downloaded", soFar) }
                    return
                }
                // If publishing throws, the partial file is kept and the catch marks the row
                // failed.
                val uri = publish(context, item, part)
                part.delete()
                // total is set to the final count, so a download of unknown length also shows as
                // complete.
                PublicDownloadStore.update(context, id) { row ->
                    row.put("status", DownloadManager.STATUS_SUCCESSFUL)
                        .put("downloaded", downloaded)
                        .put("total", downloaded)
                        .put("speed", 0L)
                        .put("local_uri", uri.toString())
                        .put("error", "")
                }
            } catch (e: Exception) {
                // A cancelled transfer's exception is ignored, because the pause or stop already
                // wrote the status.
                if (!cancelled.get()) {
                    PublicDownloadStore.update(context, id) { row ->
                        row.put("status", DownloadManager.STATUS_FAILED).put("speed", 0L)
                            .put("error", e.message ?: "دانلود ناموفق بود.")
                    }
                }
            } finally {
                // Runs on every path, including the early return after a cancel.
                connection.disconnect()
            }
        }

        /**
         * Copies the finished file into the public Downloads folder: through MediaStore on API 29
         * and later, else as a file there that is also entered into MediaStore.
         */
        private fun publish(context: Context, item: PublicDownload, part: File): Uri {
            val resolver = context.contentResolver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, item.fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, item.mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // While IS_PENDING is 1 the entry is hidden from other apps; it is cleared
                    // only after the copy finishes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("ذخیره در پوشه دانلود ممکن نشد.")
                val output = resolver.openOutputStream(uri) ?: throw IOException("ذخیره در پوشه دانلود ممکن نشد.")
                output.use { out -> part.inputStream().use { it.copyTo(out) } }
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                return uri
            }
            @Suppress("DEPRECATION")
            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            val file = File(folder, item.fileName)
            // An existing file of the same name in Downloads is replaced.
            part.copyTo(file, overwrite = true)
            @Suppress("DEPRECATION")
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, file.absolutePath)
                put(MediaStore.MediaColumns.DISPLAY_NAME, item.fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, item.mimeType)
            }
            // When MediaStore refuses the entry, the plain file uri is stored instead.
            return resolver.insert(MediaStore.Files.getContentUri("external"), values) ?: Uri.fromFile(file)
        }
    }
}
