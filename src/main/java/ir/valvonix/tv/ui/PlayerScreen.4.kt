package ir.valvonix.tv.ui

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.data.WatchProgress
import java.io.File

private fun isChoiceSelected(state: MutableState<Boolean>) = state.value

private fun setChoiceSelected(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun RowScope.choiceButtonText(label: String, selected: Boolean, state: MutableState<Boolean>) {
    Text(text = label, color = if (isChoiceSelected(state) || selected) Color.Black else Color.White)
}

private fun castSubtitleUrlFor(active: PlaybackSelection, dubbedSubtitleMode: String): String {
    val episode = active.episode
    val variants = episode?.variants ?: active.detail.playback?.filmVersions.orEmpty()
    // In "subbed" mode on a dubbed variant, casting borrows subtitles from a subtitled or hardsub
    // variant that has a cast subtitle URL. If none exists, the active variant is used.
    val castVariant = if (dubbedSubtitleMode == "subbed" && active.variant.kind.contains("dubbed", ignoreCase = true)) {
        variants.firstOrNull { variant -> variant.castSubtitleUrl.isNotBlank() && (variant.kind == "subtitled" || variant.kind == "hardsub") } ?: active.variant
    } else active.variant
    // The cast subtitle URL falls back to the regular subtitle URL when blank.
    return castVariant.castSubtitleUrl.ifBlank { castVariant.subtitleUrl }
}

private fun preferredQuality(qualities: List<MediaQuality>, qualityPriority: List<String>): MediaQuality? {
    // Priority order wins over list order, matching substrings of quality or label. This returns
    // null only when qualities is empty.
    return qualityPriority.firstNotNullOfOrNull { quality -> qualities.firstOrNull { it.quality.contains(quality, ignoreCase = true) || it.label.contains(quality, ignoreCase = true) } } ?: qualities.firstOrNull()
}

private fun matchingVariant(episode: Episode, previous: MediaVariant): MediaVariant? {
    // Fallbacks run kind, then number, then title, then any available variant. The result is null
    // only if no variant is available.
    return episode.variants.firstOrNull { it.available && it.kind.equals(previous.kind, ignoreCase = true) }
        ?: episode.variants.firstOrNull { it.available && it.number == previous.number }
        ?: episode.variants.firstOrNull { it.available && it.title == previous.title }
        ?: episode.variants.firstOrNull { it.available }
}

private fun progressPercent(progress: WatchProgress?): Int = when {
    progress == null -> 0
    progress.completed -> 100
    // For example, 30,000 of 120,000 ms gives 25.
    progress.durationMs > 0L -> (progress.positionMs * 100f / progress.durationMs).coerceIn(0f, 100f).toInt()
    else -> progress.percent.coerceIn(0f, 100f).toInt()
}

/**
 * An entry counts as the same episode only when episode keys are both non-blank and equal, or both
 * blank with equal episode numbers. If one key is blank and the other isn't, the entry is kept.
 */
private fun withLiveProgress(items: List<WatchProgress>, selection: PlaybackSelection, positionMs: Long, durationMs: Long): List<WatchProgress> {
    // With no position or duration yet, the stored list is returned unchanged.
    if (positionMs <= 0L || durationMs <= 0L) return items
    val percent = (positionMs * 100f / durationMs).coerceIn(0f, 100f)
    // Reaching 95% counts as completed. For example, 5,700,000 of 6,000,000 ms gives 95.0, so
    // completed is true.
    val live = WatchProgress(selection.postId, selection.itemType, selection.seasonNo, selection.episodeNo, selection.versionNo, positionMs, durationMs, percent, percent >= 95f, selection.episodeKey)
    // Replace any stored entry for the same episode and version with the live one.
    return items
        .filterNot { it.postId == live.postId && it.seasonNo == live.seasonNo && ((it.episodeKey.isNotBlank() && live.episodeKey.isNotBlank() && it.episodeKey == live.episodeKey) || (it.episodeKey.isBlank() && live.episodeKey.isBlank() && it.episodeNo == live.episodeNo)) && it.versionNo == live.versionNo }
        .plus(live)
}

private fun previousEpisodeSelection(current: PlaybackSelection, qualityPriority: List<String>): PlaybackSelection? {
    val seasons = current.detail.playback?.seasons.orEmpty()
    val seasonIndex = seasons.indexOfFirst { it.number == current.seasonNo }
    // An unknown season number gives no neighbour.
    if (seasonIndex < 0) return null

    data class Location(val season: Season, val episode: Episode)

    fun Location.selection(): PlaybackSelection? {
        /**
         * This gives null when no variant is available or it has no qualities. Playback restarts
         * at position 0.
         */
        val variant = matchingVariant(episode, current.variant) ?: return null
        val quality = preferredQuality(variant.qualities, qualityPriority) ?: return null
        return current.copy(
            season = season,
            episode = episode,
            variant = variant,
            quality = quality,
            positionMs = 0L,
        )
    }

    val season = seasons[seasonIndex]
    // Episodes match by key when both keys are set. Otherwise they match by number and title, or
    // by number alone without a current episode.
    val episodeIndex = season.episodes.indexOfFirst { candidate ->
        if (current.episodeKey.isNotBlank() && candidate.key.isNotBlank()) candidate.key == current.episodeKey
        else current.episode?.let { candidate.number == current.episodeNo && candidate.title == it.title } ?: (candidate.number == current.episodeNo)
    }
    if (episodeIndex < 0) return null

    // From the first episode, this steps back to the last episode of the nearest earlier season
    // that has episodes.
    val target = if (episodeIndex > 0) Location(season, season.episodes[episodeIndex - 1])
    else seasons.take(seasonIndex).lastOrNull { it.episodes.isNotEmpty() }?.let { previousSeason ->
        Location(previousSeason, previousSeason.episodes.last())
    } ?: return null

    return target.selection()
}

internal fun nextEpisodeSelection(current: PlaybackSelection, qualityPriority: List<String>): PlaybackSelection? {
    val seasons = current.detail.playback?.seasons.orEmpty()
    val seasonIndex = seasons.indexOfFirst { it.number == current.seasonNo }
    if (seasonIndex < 0) return null

    data class Location(val season: Season, val episode: Episode)

    fun Location.selection(): PlaybackSelection? {
        val variant = matchingVariant(episode, current.variant) ?: return null
        val quality = preferredQuality(variant.qualities, qualityPriority) ?: return null
        return current.copy(
            season = season,
            episode = episode,
            variant = variant,
            quality = quality,
            positionMs = 0L,
        )
    }

    val season = seasons[seasonIndex]
    val episodeIndex = season.episodes.indexOfFirst { candidate ->
        if (current.episodeKey.isNotBlank() && candidate.key.isNotBlank()) candidate.key == current.episodeKey
        else current.episode?.let { candidate.number == current.episodeNo && candidate.title == it.title } ?: (candidate.number == current.episodeNo)
    }
    if (episodeIndex < 0) return null

    // From the last episode, this moves to the first episode of the next season that has episodes.
    val target = if (episodeIndex + 1 < season.episodes.size) Location(season, season.episodes[episodeIndex + 1])
    else seasons.drop(seasonIndex + 1).firstNotNullOfOrNull { nextSeason ->
        nextSeason.episodes.firstOrNull()?.let { Location(nextSeason, it) }
    } ?: return null

    return target.selection()
}

private fun mediaItem(videoUrl: String, mimeType: String, subtitleUrl: String, subtitleType: String?, isLocalSubtitle: Boolean): MediaItem {
    val builder = MediaItem.Builder()
        .setUri(Uri.parse(videoUrl))
        .setMimeType(mimeType.takeIf(String::isNotBlank))
    // A local subtitle is attached only if the file exists. Otherwise the item has no subtitles.
    if (subtitleUrl.isNotBlank() && (!isLocalSubtitle || File(subtitleUrl).exists())) {
        builder.setSubtitleConfigurations(
            listOf(
                MediaItem.SubtitleConfiguration.Builder((if (isLocalSubtitle) Uri.fromFile(File(subtitleUrl)) else Uri.parse(subtitleUrl)))
                    .setMimeType(if (subtitleType?.contains("vtt", ignoreCase = true) == true) MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP)
                    .setLanguage("fa")
                    .setLabel("فارسی")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build(),
            ),
        )
    }
    return builder.build()
}

private fun setScreenSelection(state: MutableState<PlaybackSelection?>, value: PlaybackSelection) { state.value = value }
private fun setScreenText(state: MutableState<String?>, value: String?) { state.value = value }

private fun setOptionsSelection(state: MutableState<PlaybackSelection?>, value: PlaybackSelection) { state.value = value }
private fun setOptionsText(state: MutableState<String?>, value: String?) { state.value = value }
