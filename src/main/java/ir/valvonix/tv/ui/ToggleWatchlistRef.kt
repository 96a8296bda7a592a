/*
 * No-argument callback that forwards to MainViewModel.toggleWatchlist and passes no item of its
 * own.
 */
package ir.valvonix.tv.ui

internal class ToggleWatchlistRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleWatchlist()
    }
}
