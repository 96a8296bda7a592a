/*
 * Turns a grid index into the stable key of the item there.
 */
package ir.valvonix.tv.ui

private class MobileCategoriesRowKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(this.items[index])
    }
}
