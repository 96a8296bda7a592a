package ir.valvonix.tv.data

/**
 * What the player plays: a title, its season and episode for a series, the chosen version and
 * quality, and where playback starts. progressResetId is set when the user restarts a finished
 * item, so the next saved progress resets the stored one once.
 */
data class PlaybackSelection(
    val detail: ContentDetail,
    val season: Season?,
    val episode: Episode?,
    val variant: MediaVariant,
    val quality: MediaQuality,
    val startPositionMs: Long = 0L,
    val progressResetId: String = "",
) {
    val postId: Long get() = detail.card.id

    // A film has no season or episode; both count as 0, as WatchProgress.matchesEpisode expects.
    val seasonNo: Int get() = season?.number ?: 0
    val episodeNo: Int get() = episode?.number ?: 0
    val episodeKey: String get() = episode?.key.orEmpty()
    val versionNo: Int get() = variant.number
    val itemType: String get() = detail.playback?.type?.ifBlank { null } ?: detail.card.type

    val displayTitle: String
        get() = listOfNotNull(detail.card.title, episode?.title?.ifBlank { null }).joinToString(" - ")
}
