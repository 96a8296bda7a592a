package ir.valvonix.tv.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.FilterOption
import ir.valvonix.tv.data.TvTab
import ir.valvonix.tv.launcher.LauncherChannelManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: EhsanRepository,
    private val launcherChannels: LauncherChannelManager,
    private val playbackPreferences: SharedPreferences,
) : ViewModel() {

    private val mutableState = MutableStateFlow(MainUiState())
    private var pendingLauncherPostId: Long? = null
    private var pendingLauncherResume = false

    private suspend fun loadLanding() {
        mutableState.value = mutableState.value.copy(isLoading = true, errorMessage = null)
        runCatching { repository.loadLanding() }.onSuccess { loaded ->
            val (rows, featured, watching) = loaded
            // Snapshot the pending launcher request before the state update. Both fields are
            // cleared below, so a later reload will not reopen the same post.
            val launcherPostId = pendingLauncherPostId
            val launcherResume = pendingLauncherResume
            val currentPage = mutableState.value.page
            mutableState.value = mutableState.value.copy(
                isBooting = false,
                isLoading = false,
                rows = rows,
                featured = featured,
                watching = watching,
                session = repository.session.value,
                page = if (currentPage == MainPage.DETAIL || launcherPostId != null) currentPage else MainPage.HOME,
            )
            // Launched separately, so channel sync does not delay the UI update or the
            // notification fetch.
            viewModelScope.launch {
                launcherChannels.sync(rows, watching)
            }
            // A notifications failure is dropped and leaves the previous list and unread count
            // unchanged. The landing data stays shown.
            viewModelScope.launch {
                runCatching { repository.notifications() }.onSuccess { notifications ->
                    mutableState.value = mutableState.value.copy(
                        notifications = notifications,
                        unreadCount = notifications.count { !it.read },
                    )
                }
            }
            ensureGenres()
            // Open the post requested from the launcher once the landing data is in.
            launcherPostId?.let { postId ->
                pendingLauncherPostId = null
                pendingLauncherResume = false
                if (launcherResume) continueWatching(postId) else openDetail(postId)
            }
        }.onFailure(::showError)
    }

    fun openGenre(type: String, genre: FilterOption) {
        // Tab id has the form "genre-<type>-<value>", e.g. "genre-movie-action".
        openTab(TvTab("genre-$type-${genre.value}", genre.label, 0L, ""))
    }

    private fun showError(error: Throwable) {
        mutableState.value = mutableState.value.copy(
            isBooting = false,
            isLoading = false,
            errorMessage = error.message ?: "خطای ناشناخته",
        )
    }

    class Factory(
        private val repository: EhsanRepository,
        private val launcherChannels: LauncherChannelManager,
        private val playbackPreferences: SharedPreferences,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a MainViewModel for any requested class. The unchecked cast holds only when
            // MainViewModel is requested.
            return MainViewModel(repository, launcherChannels, playbackPreferences) as T
        }
    }
}
