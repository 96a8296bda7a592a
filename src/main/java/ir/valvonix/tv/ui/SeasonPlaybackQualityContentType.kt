/*
 * Turns a per-quality content-type function into an index-based one over items; indexes outside
 * the list throw.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.MediaQuality

class SeasonPlaybackQualityContentType(
	private val contentType: (MediaQuality) -> Any?,
	private val items: List<MediaQuality>,
) : (Int) -> Any? {

	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
