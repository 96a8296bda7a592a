/*
 * Acts as an (Int) -> Unit function that passes each page number to browsePage.
 */
package ir.valvonix.tv.ui

/**
 * Bound browsePage reference.
 */
internal class BrowsePageRef(private val viewModel: MainViewModel) : (Int) -> Unit {
    override fun invoke(page: Int) {
        viewModel.browsePage(page)
    }
}
