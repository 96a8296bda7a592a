package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ir.valvonix.tv.data.OfflineDownload

/**
 * Builds each download row by index. Callers must keep the count within items.size.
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
            // Rebuilt only when canPlay, onPlay or the download changes.
            DownloadRowAction(canPlay, onPlay, download, localMessage)
        },
    )
}
