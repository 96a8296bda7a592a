package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.HomeRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Every action sets loading and clears error before its request; success clears loading, and
 * failures go to showError.
 */
class MainViewModel(private val repository: EhsanRepository) : ViewModel() {
    private var browseFilters: BrowseFilters = BrowseFilters()
    private val mutableState = MutableStateFlow(MainUiState())

    fun openRow(row: HomeRow) {
        // Reset so a newly opened row starts unfiltered, since later page turns reuse
        // browseFilters.
        browseFilters = BrowseFilters()
        viewModelScope.launch {
            // Show the row's page right away with no items while the first page loads
            mutableState.value = mutableState.value.copy(
                loading = true,
                error = null,
                page = MainPage.BROWSE,
                browse = BrowsePage(row.key, row.title, emptyList(), 1, 1)
            )
            runCatching { repository.browse(row.key) }
                .onSuccess { page ->
                    mutableState.value = mutableState.value.copy(loading = false, page = MainPage.BROWSE, browse = page)
                }
                .onFailure { showError(it) }
        }
    }

    fun browsePage(page: Int) {
        val browse = mutableState.value.browse ?: return
        val key = browse.key
        // A blank key or a page outside 1..pages sends no request, e.g. page 4 of 3 is ignored.
        if (key.isBlank() || page < 1 || page > browse.pages) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            runCatching {
                // Advanced search results are paged through the advanced search query
                if (key == "advanced-search") {
                    // Advanced search pages use the stored advancedFilters and ignore
                    // browseFilters.
                    repository.advancedSearch(mutableState.value.advancedFilters, page)
                } else {
                    repository.browse(key, page, browseFilters)
                }
            }
                .onSuccess { result ->
                    mutableState.value = mutableState.value.copy(loading = false, browse = result)
                }
                .onFailure { showError(it) }
        }
    }

    fun filterBrowse(genre: String, year: String, minImdb: Float, sort: String) {
        val current = mutableState.value.browse ?: return
        // Stored before launching so later browsePage calls keep these filters; a filter change
        // always reloads from page 1.
        browseFilters = BrowseFilters(genre, year, minImdb, sort)
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            runCatching { repository.browse(current.key, 1, browseFilters) }
                .onSuccess { result ->
                    mutableState.value = mutableState.value.copy(loading = false, browse = result)
                }
                .onFailure { showError(it) }
        }
    }

    fun removeContinue(card: ContentCard) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            runCatching { repository.deleteProgress(card.id) }
                .onSuccess {
                    // The card leaves the list only after the delete succeeds, and every entry
                    // with that id is dropped.
                    mutableState.value = mutableState.value.copy(
                        loading = false,
                        continueItems = mutableState.value.continueItems.filterNot { it.id == card.id },
                        notice = "از ادامه تماشا حذف شد."
                    )
                }
                .onFailure { showError(it) }
        }
    }

    fun continueWatching(card: ContentCard) {
        continueWatching(card.id, card.progress)
    }
}
