/*
 * Renders the downloads list and turns a finished download into a selection the player can open.
 * downloadsItems gives each index a DownloadRow whose click goes through DownloadRowAction. That
 * action checks the Media3 download state and the canPlay gate before calling onPlay, and
 * otherwise writes a message into the shared localMessage state. DownloadRow shows state text, a
 * progress bar, and pause, resume and remove buttons that call DownloadStore by the metadata id.
 * offlinePlaybackSelection rebuilds a minimal selection from the saved metadata alone.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.offline.Download
import coil.compose.AsyncImage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.OfflineDownload
import ir.valvonix.tv.data.PlaybackPayload
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.ui.theme.Gold

/**
 * The index must lie within items. Each row's action is remembered against canPlay, onPlay and
 * that download, so it is rebuilt only when one of these keys changes.
 */
internal fun downloadsItems(
    items: List<OfflineDownload>,
    canPlay: () -> Boolean,
    onPlay: (OfflineDownload) -> Unit,
    localMessage: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val download = items[index]
    DownloadRow(
        item = download,
        onClick = remember(canPlay, onPlay, download) {
            DownloadRowAction(canPlay, onPlay, download, localMessage)
        },
    )
}

/**
 * Plays a download only when it has finished and offline playback is allowed; otherwise it says
 * why in localMessage.
 */
internal class DownloadRowAction(
    private val canPlay: () -> Boolean,
    private val onPlay: (OfflineDownload) -> Unit,
    private val download: OfflineDownload,
    private val localMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        when {
            // The state check comes first, so an unfinished download gets this message even when
            // playback would be allowed, and canPlay is not called in that case.
            download.state != Download.STATE_COMPLETED -> localMessage.value = "دانلود هنوز کامل نشده است."
            // Reached only for completed downloads. When the gate returns false, this second
            // message is set and onPlay is not called.
            !canPlay() -> localMessage.value = "پخش آفلاین به اشتراک فعال نیاز دارد؛ یک بار آنلاین وارد برنامه شوید."
            else -> onPlay(download)
        }
    }
}

/**
 * One card-like row holds a poster, a text column taking the remaining width and an action column.
 * The whole row is clickable with onClick, while the icon buttons handle their own clicks.
 */
@Composable
internal fun DownloadRow(item: OfflineDownload, onClick: () -> Unit) {
    val metadata = item.metadata
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF1B1B1B), RoundedCornerShape(15.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = metadata.poster,
            contentDescription = metadata.title,
            modifier = Modifier.width(58.dp).height(82.dp).clip(RoundedCornerShape(9.dp)),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(metadata.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining, so an item with only a quality label shows
            // just that label, and if all three are blank the line is not drawn.
            val details = listOf(metadata.subtitle, metadata.versionTitle, metadata.qualityLabel).filter { it.isNotBlank() }
            if (details.isNotEmpty()) Text(details.joinToString(" • "), color = Color(0xFFADB1BA), fontSize = 10.sp, maxLines = 2)
            Text(
                when (item.state) {
                    Download.STATE_COMPLETED -> "دانلودشده"
                    // The percent is truncated and then clamped: 42.7 shows 42, and the unset
                    // value -1 shows 0.
                    Download.STATE_DOWNLOADING -> "در حال دانلود ${item.percent.toInt().coerceIn(0, 100)}٪"
                    Download.STATE_STOPPED -> "متوقف\u200cشده"
                    Download.STATE_QUEUED, Download.STATE_RESTARTING -> "در صف دانلود"
                    Download.STATE_FAILED -> "دانلود ناموفق"
                    else -> "در حال حذف"
                },
                color = if (item.state == Download.STATE_COMPLETED) Color(0xFF40B96B) else Gold,
                fontSize = 10.sp,
            )
            // Queued downloads also get a bar. Dividing by 100 and clamping maps 42.7 to 0.427 and
            // -1 to 0.
            if (item.state == Download.STATE_DOWNLOADING || item.state == Download.STATE_QUEUED) {
                // Media3 reports an unknown percentage as C.PERCENTAGE_UNSET (-1), shown as empty.
                LinearProgressIndicator(
                    progress = { (item.percent / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = Gold,
                    trackColor = Color(0xFF454A54),
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val id = metadata.id
            // Pause is offered for downloading and queued states, and resume for stopped and
            // failed ones. Completed, restarting and removing downloads get only the delete
            // button, which is always shown.
            if (item.state == Download.STATE_DOWNLOADING || item.state == Download.STATE_QUEUED) {
                IconButton(onClick = { DownloadStore.pause(id) }) { Icon(Icons.Default.Pause, "توقف", tint = Color.White) }
            }
            if (item.state == Download.STATE_STOPPED || item.state == Download.STATE_FAILED) {
                IconButton(onClick = { DownloadStore.resume(id) }) { Icon(Icons.Default.Refresh, "ادامه", tint = Color.White) }
            }
            IconButton(onClick = { DownloadStore.remove(id) }) { Icon(Icons.Default.Delete, "حذف", tint = Color(0xFFFF7777)) }
        }
    }
}

/**
 * The selection the player needs for a finished offline download. It holds only what the
 * download's metadata keeps, so there is no next episode; PlayerScreen finds the download again
 * by its video URL (DownloadStore.completed) and plays it from the cache with the saved subtitle.
 */
internal fun offlinePlaybackSelection(download: OfflineDownload): PlaybackSelection {
    val metadata = download.metadata
    // A single quality built from the saved label, URL and MIME type, with the label filling both
    // of the first two fields.
    val quality = MediaQuality(metadata.qualityLabel, metadata.qualityLabel, "", metadata.videoUrl, metadata.mimeType)
    // The version number doubles as the variant key, so 2 becomes key "2", and a blank saved
    // subtitle type becomes null.
    val variant = MediaVariant(
        number = metadata.versionNo,
        key = metadata.versionNo.toString(),
        title = metadata.versionTitle,
        kind = "",
        labels = emptyList(),
        badges = emptyList(),
        inferred = false,
        audioLanguage = "",
        subtitleMode = "",
        subtitleUrl = metadata.subtitleUrl,
        subtitleType = metadata.subtitleType.ifBlank { null },
        qualities = listOf(quality),
        available = true,
        downloadable = true,
    )
    // DownloadStore keeps "season title، episode title" as the subtitle of an episode.
    val episode = if (metadata.episodeNo > 0 || metadata.seasonNo > 0) {
        // An episode exists when either number is positive. substringAfter and substringBefore
        // return the whole subtitle when the separator is missing, so both titles then repeat it.
        // For "A، B" the season is "A" and the episode is "B".
        Episode(metadata.episodeNo, metadata.subtitle.substringAfter("، "), "", listOf(variant), false, "", metadata.episodeNo)
    } else null
    val season = episode?.let { Season(metadata.seasonNo, metadata.subtitle.substringBefore("، "), listOf(it)) }
    val card = ContentCard(
        id = metadata.postId,
        title = metadata.title,
        type = metadata.itemType,
        poster = metadata.poster,
        backdrop = "",
        excerpt = "",
        year = "",
        imdb = "",
        isPrivate = false,
        canPlay = true,
    )
    // With no episode, the variant sits at the top level. Otherwise it lives only inside the one
    // season, and the top-level variant list is empty.
    val playback = PlaybackPayload(metadata.itemType, true, if (episode == null) listOf(variant) else emptyList(), listOfNotNull(season))
    val detail = ContentDetail(card, "", "", true, null, playback, false)
    // The same quality and variant objects appear both here and inside the detail.
    return PlaybackSelection(detail, season, episode, variant, quality)
}
