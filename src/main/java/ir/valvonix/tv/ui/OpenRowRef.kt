/*
 * Callback that takes a HomeRow and hands it directly to MainViewModel.openRow.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.HomeRow

internal class OpenRowRef(
    private val viewModel: MainViewModel,
) : (HomeRow) -> Unit {
    override fun invoke(row: HomeRow) {
        viewModel.openRow(row)
    }
}
