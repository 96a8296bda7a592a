package ir.valvonix.tv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Parcelable
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import ir.valvonix.tv.data.PlaybackSelection
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Key in the external-player preferences for the granted Subtitles folder (a document tree URI).
 */
internal const val MX_SUBTITLE_TREE_URI = "mx_subtitle_tree_uri"

// The free edition first; the pro edition answers the same intent when no package is named.
private const val MX_PLAYER_PACKAGE = "com.mxtech.videoplayer.ad"

/**
 * Hands the selection to MX Player at its start position. A selection with a subtitle needs the
 * Subtitles folder granted once: without a stored grant the selection waits in
 * pendingExternalSelection and the permission dialog is raised instead.
 */
internal fun requestExternalPlayback(
    externalPlayerPrefs: SharedPreferences,
    scope: CoroutineScope,
    appContext: Context,
    pendingExternalSelection: MutableState<PlaybackSelection?>,
    showMxSubtitlePermissionDialog: MutableState<Boolean>,
    selection: PlaybackSelection,
) {
    val subtitleUrl = selection.variant.subtitleUrl
    val treeUri = externalPlayerPrefs.getString(MX_SUBTITLE_TREE_URI, null).orEmpty()
    if (subtitleUrl.isNotBlank() && treeUri.isBlank()) {
        pendingExternalSelection.value = selection
        showMxSubtitlePermissionDialog.value = true
        return
    }
    scope.launch {
        val written = if (subtitleUrl.isBlank()) null else withContext(Dispatchers.IO) {
            writeSubtitleToFolder(appContext, Uri.parse(treeUri), selection)
        }
        written?.error?.let { Toast.makeText(appContext, it, Toast.LENGTH_LONG).show() }
        startMxPlayer(appContext, selection, written?.uri)
    }
}

/**
 * Called by the permission dialog's folder picker with the chosen tree (null when cancelled):
 * keeps the grant, stores it under MX_SUBTITLE_TREE_URI and plays the waiting selection.
 */
internal fun onMxSubtitleFolderPicked(
    externalPlayerPrefs: SharedPreferences,
    scope: CoroutineScope,
    appContext: Context,
    pendingExternalSelection: MutableState<PlaybackSelection?>,
    showMxSubtitlePermissionDialog: MutableState<Boolean>,
    treeUri: Uri?,
) {
    showMxSubtitlePermissionDialog.value = false
    val selection = pendingExternalSelection.value
    pendingExternalSelection.value = null
    if (treeUri == null || selection == null) return
    // A picker result that offers no persistable grant still works until the app restarts.
    runCatching {
        appContext.contentResolver.takePersistableUriPermission(
            treeUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
    }
    externalPlayerPrefs.edit().putString(MX_SUBTITLE_TREE_URI, treeUri.toString()).apply()
    requestExternalPlayback(
        externalPlayerPrefs,
        scope,
        appContext,
        pendingExternalSelection,
        showMxSubtitlePermissionDialog,
        selection,
    )
}

/**
 * Saves the subtitle under the video's file name in the granted folder, where MX Player looks for
 * it, replacing an earlier copy.
 */
private fun writeSubtitleToFolder(context: Context, treeUri: Uri, selection: PlaybackSelection): SubtitleFolderWriteResult {
    val folder = DocumentFile.fromTreeUri(context, treeUri)
        ?: return SubtitleFolderWriteResult(null, "پوشه زیرنویس در دسترس نیست.")
    val extension = if (selection.variant.subtitleType?.contains("vtt", ignoreCase = true) == true) "vtt" else "srt"
    val videoName = Uri.parse(selection.quality.url).lastPathSegment?.substringBeforeLast('.')
        ?.takeIf { it.isNotBlank() } ?: "video"
    val fileName = "$videoName.$extension"
    return runCatching {
        folder.findFile(fileName)?.delete()
        val file = folder.createFile("application/octet-stream", fileName)
            ?: error("پوشه زیرنویس اجازه نوشتن نمی\u200cدهد.")
        val connection = URL(selection.variant.subtitleUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.inputStream.use { input ->
                context.contentResolver.openOutputStream(file.uri)!!.use { output -> input.copyTo(output) }
            }
        } finally {
            connection.disconnect()
        }
        SubtitleFolderWriteResult(file.uri)
    }.getOrElse { SubtitleFolderWriteResult(null, it.message ?: "زیرنویس ذخیره نشد.") }
}

private fun startMxPlayer(context: Context, selection: PlaybackSelection, subtitle: Uri?) {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(selection.quality.url), selection.quality.mimeType.ifBlank { "video/*" })
        .putExtra("title", selection.displayTitle)
        // MX Player resumes at "position", in milliseconds.
        .putExtra("position", selection.startPositionMs.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .setPackage(MX_PLAYER_PACKAGE)
    subtitle?.let {
        intent.putExtra("subs", arrayOf<Parcelable>(it))
            .putExtra("subs.enable", arrayOf<Parcelable>(it))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Without the free edition any installed video player may take it.
        runCatching { context.startActivity(intent.setPackage(null)) }
            .onFailure { Toast.makeText(context, "پخش\u200cکننده\u200cای برای این ویدیو نصب نیست.", Toast.LENGTH_LONG).show() }
    }
}
