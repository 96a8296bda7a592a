/*
 * Maps a list index to the content type of the string at that index.
 */
package ir.valvonix.tv.ui

private class FilterChoiceContentType(
  private val items: List<String>,
  private val contentType: (String) -> Any,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
