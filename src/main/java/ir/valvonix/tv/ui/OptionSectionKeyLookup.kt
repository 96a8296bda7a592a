/*
 * Maps a list index to the key that key gives that option.
 */
package ir.valvonix.tv.ui

private class OptionSectionKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
