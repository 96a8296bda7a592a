/*
 * Callback object that hands each session id string to MainViewModel.deleteSession.
 */
package ir.valvonix.tv.ui

internal class DeleteSessionRef(
    private val viewModel: MainViewModel,
) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        viewModel.deleteSession(sessionId)
    }
}
