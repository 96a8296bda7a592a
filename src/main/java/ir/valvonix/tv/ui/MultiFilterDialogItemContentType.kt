package ir.valvonix.tv.ui

/**
 * Looks up the item at index, which must be a valid index, and delegates to contentType.
 */
class MultiFilterDialogItemContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
