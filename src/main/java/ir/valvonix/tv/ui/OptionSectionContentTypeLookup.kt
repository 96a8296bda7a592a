/*
 * Maps a list index to the content type of the option there.
 */
package ir.valvonix.tv.ui

private class OptionSectionContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
