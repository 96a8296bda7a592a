/*
 * No-argument callback that triggers MainViewModel.refreshSessions each time it is invoked.
 */
package ir.valvonix.tv.ui

internal class RefreshSessionsRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshSessions()
    }
}
