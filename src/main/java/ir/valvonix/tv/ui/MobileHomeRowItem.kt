/*
 * Draws each home row of a lazy list as either a wide update layout or a standard row, depending
 * on text in the row's key, title and source. Both layouts get the row's title, its cards, the
 * card open callback and an open-all action, remembered per openRow and row, that hands the row to
 * openRow.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.HomeRow

class MobileHomeRowItem(
    private val items: List<HomeRow>,
    private val open: (Long) -> Unit,
    private val openRow: (HomeRow) -> Unit,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
            val row = items[index]
            // The key, title and source are joined with spaces and lowercased, so English words
            // match in any case and a match in any one field counts.
            val marker = (row.key + " " + row.title + " " + row.source).lowercase()
            // Update rows for Iranian or foreign titles use the wide layout.
            val isUpdateRow = (marker.contains("update") || marker.contains("بروزرسان") || marker.contains("به\u200cروزرسان")) &&
                (marker.contains("iran") || marker.contains("foreign") || marker.contains("\u0627\u06cc\u0631\u0627\u0646\u06cc") || marker.contains("\u062e\u0627\u0631\u062c\u06cc"))
            // A row is an update row only if the marker holds a substring from both groups. A key
            // of "update_iran" qualifies, while "update_movies" falls through to MobileRow.
            if (isUpdateRow) {
                MobileWideUpdateRow(
                    title = row.title,
                    cards = row.items,
                    open = open,
                    openAll = remember(openRow, row) { MobileHomeOpenWideRowAction(openRow, row) },
                )
            } else {
                MobileRow(
                    title = row.title,
                    cards = row.items,
                    open = open,
                    openAll = remember(openRow, row) { MobileHomeOpenStandardRowAction(openRow, row) },
                )
            }
    }
}
