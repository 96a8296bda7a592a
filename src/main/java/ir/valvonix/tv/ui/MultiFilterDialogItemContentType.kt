package ir.valvonix.tv.ui

/**
 * Looks up the item at p1, which must be a valid index, and delegates to contentType.
 */
class MultiFilterDialogItemContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? { override fun invoke(p1: Int) = contentType(items[p1]) }
