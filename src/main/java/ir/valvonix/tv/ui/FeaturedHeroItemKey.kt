/*
 * Turns a list index into a key by handing both the index and that card to key.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

private class FeaturedHeroItemKey(
  private val items: List<ContentCard>,
  private val key: (Int, ContentCard) -> Any,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
