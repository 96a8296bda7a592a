/*
 * Wraps a MainViewModel in a function object so that any caller holding an AdvancedSearchFilters
 * callback reaches advancedSearch.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.AdvancedSearchFilters

internal class AdvancedSearchRef(
    private val viewModel: MainViewModel,
) : (AdvancedSearchFilters) -> Unit {
    override fun invoke(filters: AdvancedSearchFilters) {
        viewModel.advancedSearch(filters)
    }
}
