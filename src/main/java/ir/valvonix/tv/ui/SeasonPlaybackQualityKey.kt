/*
 * Turns a per-quality key function into an index-based one by looking up items[index].
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.MediaQuality

class SeasonPlaybackQualityKey(
	private val key: (MediaQuality) -> Any?,
	private val items: List<MediaQuality>,
) : (Int) -> Any? {

	override fun invoke(index: Int): Any? {
		return key(items[index])
	}
}
