package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.TvTab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows one part of the MainViewModel class. It covers removing a watchlist card,
// loading and deleting notifications, and opening a browse tab. The rest of the class is in other parts.
// Members used here but declared elsewhere:
//   private fun showError(error: Throwable)
class MainViewModel(
    private val repository: EhsanRepository
) : ViewModel() {

    private val mutableState = MutableStateFlow(MainUiState())
    private var browseFilters = BrowseFilters()

    fun removeWatchlist(card: ContentCard) {
        viewModelScope.launch {
            // The card leaves the local list only after the server accepts the change; on failure
            // the list stays as it was.
            runCatching { repository.setWatchlist(card.id, false) }.onSuccess {
                mutableState.value = mutableState.value.copy(
                    watchlistItems = mutableState.value.watchlistItems.filterNot { item -> item.id == card.id },
                    message = "از لیست تماشا حذف شد."
                )
            }.onFailure(::showError)
        }
    }

    fun showSettings() {
        mutableState.value = mutableState.value.copy(
            page = MainPage.SETTINGS,
            error = null
        )
    }

    fun showGuide() {
        mutableState.value = mutableState.value.copy(
            page = MainPage.GUIDE,
            error = null
        )
    }

    /**
     * With markRead false, the badge shows how many loaded notifications are still unread.
     */
    fun loadNotifications(markRead: Boolean = true) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true)
            runCatching {
                repository.notifications()
            }.onSuccess { notifications ->
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    notifications = notifications,
                    unreadNotifications = if (markRead) 0 else notifications.count { notification -> !notification.read }
                )
                // The unread count was already zeroed above, so the badge clears before the server
                // is told, and the request is skipped when every notification is already read.
                if (markRead && notifications.any { !it.read }) {
                    // A failed mark-as-read is ignored
                    runCatching { repository.readNotifications() }
                }
            }.onFailure(::showError)
        }
    }

    fun deleteNotification(id: String) {
        viewModelScope.launch {
            runCatching { repository.deleteNotification(id) }.onSuccess {
                mutableState.value = mutableState.value.copy(
                    notifications = mutableState.value.notifications.filterNot { notification -> notification.id == id }
                )
            }.onFailure(::showError)
        }
    }

    fun openTab(tab: TvTab) {
        // Filters are reset first, so choices made on the previous tab never carry over.
        browseFilters = BrowseFilters()
        viewModelScope.launch {
            // A placeholder page with no items, page 1 of 1, replaces the previous tab's cards
            // while the new tab loads.
            mutableState.value = mutableState.value.copy(
                page = MainPage.BROWSE,
                loading = true,
                error = null,
                browse = BrowsePage(tab.key, tab.title, emptyList(), 1, 1)
            )
            runCatching {
                repository.browse(tab.key)
            }.onSuccess { page ->
                mutableState.value = mutableState.value.copy(page = MainPage.BROWSE, browse = page, loading = false)
            }.onFailure(::showError)
        }
    }

}
