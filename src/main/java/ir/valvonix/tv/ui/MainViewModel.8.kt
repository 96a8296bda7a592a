package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.AdvancedSearchFilters
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.download.DownloadStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException

class MainViewModel(
    private val repository: EhsanRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow(MainUiState())

    fun advancedSearch(filters: AdvancedSearchFilters) {
        viewModelScope.launch {
            // The filters are stored before the request, so they stay set even if it fails.
            mutableState.value = mutableState.value.copy(isLoading = true, error = null, activeAdvancedSearch = filters)
            runCatching { repository.advancedSearch(filters) }
                .onSuccess { page -> mutableState.value = mutableState.value.copy(page = MainPage.ADVANCED_SEARCH, isLoading = false, advancedSearchResults = page) }
                .onFailure(::showError)
        }
    }

    fun openDetail(postId: Long) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isLoading = true, error = null)
            runCatching {
                val detail = repository.details(postId)
                // A failed progress lookup only yields an empty list, while a failed detail lookup
                // fails the whole load.
                detail to runCatching { repository.progress(postId) }.getOrDefault(emptyList())
            }.onSuccess { (detail, progress) ->
                mutableState.value = mutableState.value.copy(page = MainPage.DETAIL, isLoading = false, detail = detail, detailProgress = progress)
            }.onFailure(::showError)
        }
    }

    /** Shows the already loaded detail again when it belongs to [postId]; otherwise loads it. */
    fun returnToDetail(postId: Long) {
        if (mutableState.value.detail?.card?.id == postId) {
            mutableState.value = mutableState.value.copy(page = MainPage.DETAIL, error = null)
        } else openDetail(postId)
    }

    fun toggleWatchlist() {
        val detail = mutableState.value.detail ?: return
        // The target is taken from the state before the request starts.
        val target = !detail.inWatchlist
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isLoading = true, error = null)
            runCatching { repository.setWatchlist(detail.card.id, target) }
                .onSuccess {
                    // The captured detail is written back, so any other detail loaded while the
                    // request ran is replaced.
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        detail = detail.copy(inWatchlist = target),
                        notice = if (target) "به لیست تماشا اضافه شد." else "از لیست تماشا حذف شد.",
                    )
                }.onFailure(::showError)
        }
    }

    /**
     * Any JSONException is not caught here; it reaches the caller and no notice is set.
     */
    @Throws(JSONException::class)
    fun addDownload(selection: PlaybackSelection) {
        // Without a signed-in user this returns with no error or notice.
        val userId = mutableState.value.session?.user?.id ?: return
        // Both the quality and the variant must allow downloads.
        if (!selection.quality.downloadable || !selection.variant.downloadable) {
            mutableState.value = mutableState.value.copy(error = "این کیفیت امکان دانلود ندارد.")
            return
        }
        DownloadStore.add(selection, userId)
        mutableState.value = mutableState.value.copy(notice = "دانلود به صف اضافه شد.")
    }
}
