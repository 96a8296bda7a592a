/*
 * Callback that passes each query string, unmodified, to MainViewModel.search.
 */
package ir.valvonix.tv.ui

internal class SearchRef(
    private val viewModel: MainViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.search(query)
    }
}
