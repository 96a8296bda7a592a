/*
 * Offers two ways to get a callback for MainViewModel.showSearch: a class and a bound function
 * reference built by showSearchRef.
 */
package ir.valvonix.tv.ui

internal class ShowSearchRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showSearch()
    }
}

internal fun showSearchRef(viewModel: MainViewModel): () -> Unit = viewModel::showSearch
