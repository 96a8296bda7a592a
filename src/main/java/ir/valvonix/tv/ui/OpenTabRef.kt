/*
 * Forwards each selected TvTab to MainViewModel.openTab without inspecting it.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.TvTab

internal class OpenTabRef(
    private val viewModel: MainViewModel,
) : (TvTab) -> Unit {
    override fun invoke(tab: TvTab) {
        viewModel.openTab(tab)
    }
}
