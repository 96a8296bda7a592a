/*
 * Passes each Long id to MainViewModel.openDetail and holds no state beyond the view model.
 */
package ir.valvonix.tv.ui

internal class HomeOpenDetailRef(
    private val viewModel: MainViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.openDetail(id)
    }
}
