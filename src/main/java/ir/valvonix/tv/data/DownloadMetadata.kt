/*
 * Converts offline download descriptions to and from JSON with snake_case keys. It also pairs each
 * description with Media3's download progress for the downloads page. A description written by
 * toJson is read back by fromJson through the same key names.
 */
package ir.valvonix.tv.data

import org.json.JSONObject

/**
 * What an offline download is, stored as JSON in the Media3 download request's data.
 */
data class DownloadMetadata(
    val id: String,
    val userId: Long,
    val postId: Long,
    val title: String,
    val subtitle: String,
    val poster: String,
    val itemType: String,
    val seasonNo: Int,
    val episodeNo: Int,
    val versionNo: Int,
    val versionTitle: String,
    val qualityLabel: String,
    val videoUrl: String,
    val mimeType: String,
    val subtitleUrl: String,
    val subtitleType: String,
    val subtitleFilePath: String,
) {
    /**
     * Keys here must match those read in fromJson; renaming one on either side leaves already
     * stored downloads unreadable or missing that field.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("user_id", userId)
        .put("post_id", postId)
        .put("title", title)
        .put("subtitle", subtitle)
        .put("poster", poster)
        .put("item_type", itemType)
        .put("season_no", seasonNo)
        .put("episode_no", episodeNo)
        .put("version_no", versionNo)
        .put("version_title", versionTitle)
        .put("quality_label", qualityLabel)
        .put("video_url", videoUrl)
        .put("mime_type", mimeType)
        .put("subtitle_url", subtitleUrl)
        .put("subtitle_type", subtitleType)
        .put("subtitle_file_path", subtitleFilePath)

    companion object {
        // id, user_id, post_id and video_url are read with get calls, which throw JSONException
        // when the key is missing. The optional fields fall back to "" or 0.
        fun fromJson(json: JSONObject): DownloadMetadata = DownloadMetadata(
            id = json.getString("id"),
            userId = json.getLong("user_id"),
            postId = json.getLong("post_id"),
            title = json.optString("title"),
            subtitle = json.optString("subtitle"),
            poster = json.optString("poster"),
            itemType = json.optString("item_type"),
            seasonNo = json.optInt("season_no"),
            episodeNo = json.optInt("episode_no"),
            versionNo = json.optInt("version_no"),
            versionTitle = json.optString("version_title"),
            qualityLabel = json.optString("quality_label"),
            videoUrl = json.getString("video_url"),
            mimeType = json.optString("mime_type"),
            subtitleUrl = json.optString("subtitle_url"),
            subtitleType = json.optString("subtitle_type"),
            subtitleFilePath = json.optString("subtitle_file_path"),
        )
    }
}

/**
 * One Media3 download as the downloads page shows it: its metadata and the manager's progress.
 */
data class OfflineDownload(
    val metadata: DownloadMetadata,
    val state: Int,
    val percent: Float,
    val bytesDownloaded: Long,
    val contentLength: Long,
    val stopReason: Int,
    val failureReason: Int,
)
