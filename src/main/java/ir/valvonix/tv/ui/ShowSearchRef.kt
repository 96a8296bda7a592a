package ir.valvonix.tv.ui

/**
 * Callable object usable wherever a no-argument lambda is expected.
 */
internal class ShowSearchRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    /**
     * Holds no state beyond the view model and simply forwards each call.
     */
    override fun invoke() {
        viewModel.showSearch()
    }
}
