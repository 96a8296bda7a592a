/*
 * No-argument callback that calls MainViewModel.showSettings each time it runs.
 */
package ir.valvonix.tv.ui

internal class ShowSettingsRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showSettings()
    }
}
