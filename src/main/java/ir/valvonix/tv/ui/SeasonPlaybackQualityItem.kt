/*
 * Renders one quality choice in a lazy list; clicking it sends onPlay a PlaybackSelection
 * combining the fixed detail, season, episode and variant with that quality.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.data.WatchProgress

class SeasonPlaybackQualityItem(
	private val items: List<MediaQuality>,
	private val onPlay: (PlaybackSelection) -> Unit,
	private val detail: ContentDetail,
	private val season: Season,
	private val episode: Episode,
	private val variant: MediaVariant,
	private val watched: WatchProgress?,
) : @Composable (LazyItemScope, Int) -> Unit {

	@Composable
	override fun invoke(scope: LazyItemScope, i: Int) {
		val quality = items[i]
		// Uses the quality string as the caption when label is blank, e.g. label " " with quality
		// "720p" shows "720p".
		ChoiceAction(quality.label.ifBlank { quality.quality }, false) {
			onPlay(
				PlaybackSelection(
					detail = detail,
					season = season,
					episode = episode,
					variant = variant,
					quality = quality,
					startPositionMs = watched?.positionMs ?: 0L,
				),
			)
		}
	}
}
