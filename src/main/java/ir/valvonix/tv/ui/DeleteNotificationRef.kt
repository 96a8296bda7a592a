/*
 * Acts as a (String) -> Unit function that forwards each id unchanged to
 * MainViewModel.deleteNotification.
 */
package ir.valvonix.tv.ui

/**
 * Bound deleteNotification reference.
 */
internal class DeleteNotificationRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.deleteNotification(id)
    }
}
