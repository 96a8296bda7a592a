/*
 * Each invocation of this no-argument callback calls MainViewModel.showGuide.
 */
package ir.valvonix.tv.ui

internal class ShowGuideRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showGuide()
    }
}
