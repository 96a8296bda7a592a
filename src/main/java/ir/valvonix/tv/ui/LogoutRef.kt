/*
 * No-argument callback whose every invocation calls MainViewModel.logout and does nothing else.
 */
package ir.valvonix.tv.ui

internal class LogoutRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
