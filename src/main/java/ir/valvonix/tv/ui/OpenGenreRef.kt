/*
 * Two-argument callback that forwards a content type string and a FilterOption, in that order and
 * unchanged, to MainViewModel.openGenre.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.FilterOption

internal class OpenGenreRef(
    private val viewModel: MainViewModel,
) : (String, FilterOption) -> Unit {
    override fun invoke(contentType: String, option: FilterOption) {
        viewModel.openGenre(contentType, option)
    }
}
