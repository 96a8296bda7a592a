/*
 * Keeps the download queue as one JSON array in private shared preferences and lets the download
 * service act on it. Entries are created by enqueue and changed by update, and both go through
 * mutate, which reads the whole array, changes it and writes it back. Pause, resume and stop only
 * send an action and an id to DownloadService, and enqueue starts that service once the new row is
 * written. The methods marked synchronized share this object's lock, so their read, change and
 * write steps do not interleave.
 */
package ir.valvonix.tv.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import ir.valvonix.tv.data.PlaybackSelection
import org.json.JSONArray
import org.json.JSONObject

object PublicDownloadStore {
    const val PREFS = "ef_public_downloads_v2"
    const val ITEMS = "items"

    @Synchronized
    fun enqueue(context: Context, selection: PlaybackSelection): Boolean {
        val url = selection.quality.url.trim()
        if (url.isBlank()) return false
        // Only a failed download of the same url may be queued again
        if (list(context).any { it.url == url && it.status != DownloadManager.STATUS_FAILED }) return false
        // A title of "Film" with extension ".mkv" gives "Film.mkv", and a blank extension gives
        // "Film.mp4".
        val fallbackName = selection.detail.card.title + "." + selection.quality.extension.ifBlank { "mp4" }.trimStart('.')
        // Takes the decoded last path segment, cuts any text after '?' and replaces both slash
        // kinds so the name stays a single segment. A parse error or a blank result falls back to
        // the title-based name.
        val fileName = runCatching { Uri.decode(Uri.parse(url).lastPathSegment ?: "") }
            .getOrDefault("")
            .substringBefore('?')
            .replace('/', '_')
            .replace('\\', '_')
            .trim()
            .ifBlank { fallbackName }
        // The current time in milliseconds becomes the row id that every later call passes around.
        val id = System.currentTimeMillis()
        mutate(context) { rows ->
            rows.put(
                JSONObject()
                    .put("id", id)
                    .put("url", url)
                    .put("title", selection.detail.card.title)
                    .put("subtitle", selection.requestDescription())
                    .put("poster", selection.detail.card.poster)
                    .put("file", fileName)
                    .put("mime", selection.quality.mimeType.ifBlank { "video/mp4" })
                    .put("status", DownloadManager.STATUS_PENDING)
                    .put("downloaded", 0L)
                    .put("total", 0L)
                    .put("local_uri", "")
                    .put("speed", 0L)
                    .put("error", "")
            )
        }
        // Runs only after the row is stored, so that row carries the id the service receives.
        DownloadService.start(context, DownloadService.ACTION_START, id)
        return true
    }

    @Synchronized
    fun list(context: Context): List<PublicDownload> {
        val rows = read(context)
        val downloads = buildList {
            for (index in 0 until rows.length()) {
                rows.optJSONObject(index)?.let { row -> add(row.toDownload()) }
            }
        }
        // Rows are appended in enqueue order, so reversing puts the newest first. Entries that are
        // not objects are skipped.
        return downloads.reversed()
    }

    fun pause(context: Context, id: Long) {
        DownloadService.start(context, DownloadService.ACTION_PAUSE, id)
    }

    fun resume(context: Context, id: Long) {
        DownloadService.start(context, DownloadService.ACTION_RESUME, id)
    }

    fun stop(context: Context, id: Long) {
        DownloadService.start(context, DownloadService.ACTION_STOP, id)
    }

    @Synchronized
    fun remove(context: Context, id: Long) {
        // Stops the transfer first, then deletes the saved content and the partial file. A failed
        // content delete is ignored.
        stop(context, id)
        list(context).firstOrNull { it.id == id }?.localUri
            ?.takeIf { it.isNotBlank() }
            ?.let { uriText -> runCatching { context.contentResolver.delete(Uri.parse(uriText), null, null) } }
        DownloadService.partFile(context, id).delete()
        mutate(context) { rows ->
            JSONArray().also { kept ->
                for (index in 0 until rows.length()) {
                    val row = rows.optJSONObject(index) ?: continue
                    if (row.optLong("id") != id) kept.put(row)
                }
            }
        }
    }

    internal fun find(context: Context, id: Long): PublicDownload? =
        list(context).firstOrNull { it.id == id }

    @Synchronized
    internal fun update(context: Context, id: Long, block: (JSONObject) -> Unit) {
        mutate(context) { rows ->
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                if (row.optLong("id") == id) block(row)
            }
            rows
        }
    }

    /**
     * A missing or unparseable value yields an empty array, which the next mutate then saves.
     */
    private fun read(context: Context): JSONArray =
        runCatching {
            JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ITEMS, "[]").orEmpty())
        }.getOrDefault(JSONArray())

    /**
     * A JSONArray returned by the block replaces the stored list, and any other result saves rows
     * as edited in place. In enqueue, put returns rows itself.
     */
    private fun mutate(context: Context, block: (JSONArray) -> Any?) {
        val rows = read(context)
        val result = block(rows)
        val next = result as? JSONArray ?: rows
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ITEMS, next.toString())
            .apply()
    }

    /**
     * Missing fields become 0 or empty, the mime type becomes "video/mp4" and the status becomes
     * STATUS_PENDING.
     */
    private fun JSONObject.toDownload(): PublicDownload =
        PublicDownload(
            id = optLong("id"),
            url = optString("url"),
            title = optString("title"),
            subtitle = optString("subtitle"),
            poster = optString("poster"),
            fileName = optString("file"),
            mimeType = optString("mime", "video/mp4"),
            status = optInt("status", DownloadManager.STATUS_PENDING),
            downloaded = optLong("downloaded"),
            total = optLong("total"),
            localUri = optString("local_uri"),
            speedBytesPerSecond = optLong("speed"),
            error = optString("error")
        )

    /**
     * Season "S1", episode "E2", variant "Dub" and a blank quality with label "720p" give "S1 • E2
     * • Dub • 720p". Blank parts are dropped.
     */
    private fun PlaybackSelection.requestDescription(): String =
        listOf(
            season?.title.orEmpty(),
            episode?.title.orEmpty(),
            variant.title,
            quality.quality.ifBlank { quality.label }
        ).filter { it.isNotBlank() }.joinToString(" • ")
}
