package ir.valvonix.tv.ui

class MultiFilterDialogItemKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or items[index] throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
