/*
 * Turns a per-card content-type function into an index-based one by looking up items[index];
 * out-of-range indexes throw.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

class SearchScreenCardType(
	private val contentType: (ContentCard) -> Any?,
	private val items: List<ContentCard>,
) : (Int) -> Any? {

	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
