/*
 * Adapts MainViewModel.continueWatching into a ContentCard callback, and every invocation passes
 * the card through unchanged.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class ContinueWatchingRef(
    private val viewModel: MainViewModel,
) : (ContentCard) -> Unit {
    override fun invoke(card: ContentCard) {
        viewModel.continueWatching(card)
    }
}
