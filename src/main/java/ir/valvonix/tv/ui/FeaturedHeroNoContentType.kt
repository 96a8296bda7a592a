package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

/**
 * Gives every card the same null content type, so all cards share one type.
 */
private class FeaturedHeroNoContentType(
  private val items: List<ContentCard>
) : (Int) -> Nothing? {
  // Reads the item only so an index outside the list still fails.
  override fun invoke(index: Int): Nothing? = null.also { items[index] }
}
