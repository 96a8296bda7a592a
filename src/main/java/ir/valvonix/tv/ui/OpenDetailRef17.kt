package ir.valvonix.tv.ui

internal class OpenDetailRef17(
    private val viewModel: MainViewModel,
) : (Long) -> Unit {
    /**
     * Every id is forwarded without a range check, including zero or negatives.
     */
    override fun invoke(id: Long) {
        viewModel.openDetail(id)
    }
}
