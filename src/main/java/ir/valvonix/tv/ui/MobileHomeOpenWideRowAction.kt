/*
 * Zero-argument callback that passes its captured row to openRow for the wide layout.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.HomeRow

internal class MobileHomeOpenWideRowAction(
    private val openRow: (HomeRow) -> Unit,
    private val row: HomeRow,
) : () -> Unit {
    override fun invoke() {
        openRow(row)
    }
}
