/*
 * Maps a list index to the key of the string at that index.
 */
package ir.valvonix.tv.ui

private class FilterChoiceKey(
  private val items: List<String>,
  private val key: (String) -> Any,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
