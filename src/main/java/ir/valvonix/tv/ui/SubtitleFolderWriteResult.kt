/*
 * Outcome of a subtitle folder write: target uri and optional error text.
 */
package ir.valvonix.tv.ui

import android.net.Uri

internal data class SubtitleFolderWriteResult(
    val uri: Uri?,
    val error: String? = null,
)
