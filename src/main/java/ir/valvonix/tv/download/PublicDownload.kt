/*
 * Snapshot of one stored download row, with byte progress, status and a derived completion
 * percentage.
 */
package ir.valvonix.tv.download

data class PublicDownload(
    val id: Long,
    val url: String,
    val title: String,
    val subtitle: String,
    val poster: String,
    val fileName: String,
    val mimeType: String,
    val status: Int,
    val downloaded: Long,
    val total: Long,
    val localUri: String,
    val speedBytesPerSecond: Long,
    val error: String
) {
    /**
     * For example, 250 of 1000 bytes gives 25, and an unknown total of 0 gives 0 rather than
     * dividing by zero.
     */
    val percent: Int
        get() = if (total > 0L) ((downloaded * 100L) / total).toInt().coerceIn(0, 100) else 0
}
