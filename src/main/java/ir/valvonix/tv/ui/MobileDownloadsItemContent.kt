/*
 * Renders one row of the mobile downloads list from a PublicDownload: a cropped poster, a text
 * column describing the download's DownloadManager state, and a column of action buttons chosen by
 * that same status. The open, pause, resume and cancel buttons call openDownload, pauseDownload,
 * resumeDownload and cancelDownload with the passed Context and item. Deletion is not performed
 * here; the row only writes the item into the caller-owned pendingDelete state, so whatever
 * observes that state decides what happens next.
 */
package ir.valvonix.tv.ui

import android.app.DownloadManager
import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.valvonix.tv.download.PublicDownload

@Composable
internal fun LazyItemScope.MobileDownloadsItemContent(
    items: List<PublicDownload>,
    index: Int,
    context: Context,
    pendingDelete: MutableState<PublicDownload?>,
) {
    // The caller must pass an index within bounds of items, since the row reads it directly.
    val item = items[index]
    Row(
        Modifier
            .fillMaxWidth()
            .background(Panel, RoundedCornerShape(15.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = item.poster,
            contentDescription = item.title,
            modifier = Modifier.width(58.dp).height(82.dp).clip(
                RoundedCornerShape(9.dp)
            ),
            contentScale = ContentScale.Crop,
        )
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                item.title, color = Color.White, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            if (item.subtitle.isNotBlank()) Text(
                item.subtitle, color = Color(0xFFADB1BA),
                fontSize = 9.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Maps DownloadManager status codes to Persian labels; any code not listed falls
            // through to the "preparing" label. Only a successful download is drawn green; every
            // other status, failed included, uses Orange.
            Text(
                when (item.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> "دانلودشده"
                    DownloadManager.STATUS_RUNNING -> "در حال دانلود ${item.percent}٪"
                    DownloadManager.STATUS_PAUSED -> "متوقف‌شده"
                    DownloadManager.STATUS_PENDING -> "در صف دانلود"
                    DownloadManager.STATUS_FAILED -> "دانلود ناموفق"
                    else -> "در حال آماده‌سازی"
                },
                color = if (item.status == DownloadManager.STATUS_SUCCESSFUL) Color(0xFF40B96B) else Orange,
                fontSize = 10.sp,
            )
            // The bar also appears for pending downloads, and it assumes percent runs 0 to 100: a
            // percent of 45 becomes progress 0.45.
            if (item.status == DownloadManager.STATUS_RUNNING || item.status == DownloadManager.STATUS_PENDING) {
                LinearProgressIndicator(
                    progress = { item.percent / 100f },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = Orange,
                    trackColor = Color(0xFF454A54)
                )
            }
            // Sizes appear only when the total is known and positive; integer division by 1048576
            // truncates, so 5,500,000 bytes shows as 5 MB.
            if (item.total > 0) {
                Text(
                    "${item.downloaded / 1048576} MB / ${item.total / 1048576} MB",
                    color = Color(0xFF858B96),
                    fontSize = 9.sp
                )
            }
            // Speed appears only while running with a positive rate. At or above 1,048,576 B/s it
            // is shown in MB with one decimal, e.g. 1,572,864 becomes "1.5 MB/s"; below that it
            // uses integer KB, e.g. 512,000 becomes "500 KB/s".
            if (item.status == DownloadManager.STATUS_RUNNING && item.speedBytesPerSecond > 0) {
                Text(
                    if (item.speedBytesPerSecond >= 1_048_576) "سرعت: %.1f MB/s".format(
                        item.speedBytesPerSecond / 1_048_576.0
                    )
                    else "سرعت: ${item.speedBytesPerSecond / 1024} KB/s",
                    color = Color(0xFF9FA5AF),
                    fontSize = 9.sp,
                )
            }
            // The error line is shown whenever the text is non-blank, regardless of status.
            if (item.error.isNotBlank()) Text(
                item.error, color = Color(0xFFFF7777), fontSize = 9.sp,
            )
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Buttons by status: successful gets play; running or pending gets pause; paused or
            // failed gets resume; cancel appears for every status except successful and failed;
            // delete always appears. A paused item therefore shows resume, cancel and delete.
            if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
                IconButton(onClick = { openDownload(context, item) }) { Icon(Icons.Default.PlayArrow, "پخش") }
            }
            if (item.status == DownloadManager.STATUS_RUNNING || item.status == DownloadManager.STATUS_PENDING) {
                IconButton(onClick = { pauseDownload(context, item) }) { Icon(Icons.Default.Pause, "توقف") }
            }
            if (item.status == DownloadManager.STATUS_PAUSED || item.status == DownloadManager.STATUS_FAILED) {
                IconButton(onClick = { resumeDownload(context, item) }) { Icon(Icons.Default.PlayArrow, "ادامه") }
            }
            if (item.status != DownloadManager.STATUS_SUCCESSFUL && item.status != DownloadManager.STATUS_FAILED) {
                IconButton(onClick = { cancelDownload(context, item) }) { Icon(Icons.Default.Delete, "لغو") }
            }
            // Delete only records the item in pendingDelete and performs no removal itself.
            IconButton(onClick = { pendingDelete.value = item }) { Icon(Icons.Default.Delete, "حذف", tint = Red) }
        }
    }
}
