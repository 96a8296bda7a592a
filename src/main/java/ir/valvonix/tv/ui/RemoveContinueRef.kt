/*
 * Adapts MainViewModel.removeContinue into a ContentCard callback and passes each card through as
 * received.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class RemoveContinueRef(
    private val viewModel: MainViewModel,
) : (ContentCard) -> Unit {
    override fun invoke(card: ContentCard) {
        viewModel.removeContinue(card)
    }
}
