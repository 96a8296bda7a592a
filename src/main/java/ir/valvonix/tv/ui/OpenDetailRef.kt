/*
 * Acts as a (Long) -> Unit function that forwards each id unchanged to MainViewModel.openDetail.
 */
package ir.valvonix.tv.ui

/**
 * Bound openDetail reference.
 */
internal class OpenDetailRef(private val viewModel: MainViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.openDetail(id)
    }
}
