/*
 * No-argument callback that calls MainViewModel.showAdvancedSearch each time it is invoked.
 */
package ir.valvonix.tv.ui

internal class ShowAdvancedSearchRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showAdvancedSearch()
    }
}
