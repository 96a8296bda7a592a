/*
 * Forwards each Long id it is invoked with to MainViewModel.openDetail.
 */
package ir.valvonix.tv.ui

internal class BrowseOpenDetailRef(
    private val viewModel: MainViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.openDetail(id)
    }
}
