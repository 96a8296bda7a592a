package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.GenreCatalog
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.TvTab
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(private val repository: EhsanRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(MainUiState())
    private var browseFilters = BrowseFilters()
    private var pairingJob: Job? = null
    private var genreCatalogLoaded = false

    fun reload(showMessage: Boolean) {
        viewModelScope.launch {
            // The page is read before any state changes, so the reload targets the page on screen
            // when it was requested.
            val currentPage = mutableState.value.page
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            loadConfig()
            val result = runCatching {
                when (currentPage) {
                    // If no browse or detail state is held, the result is a null success: no
                    // branch below matches, but loading is still cleared.
                    MainPage.BROWSE -> mutableState.value.browse?.let {
                        repository.browse(it.key, it.page, browseFilters)
                    }
                    MainPage.DETAIL -> mutableState.value.detail?.let { repository.details(it.card.id) }
                    MainPage.CATEGORIES -> repository.genres()
                    else -> repository.loadLanding()
                }
            }
            result.onSuccess() { page ->
                when (page) {
                    is BrowsePage -> mutableState.value = mutableState.value.copy(browse = page)
                    is GenreCatalog -> {
                        genreCatalogLoaded = true
                        mutableState.value = mutableState.value.copy(movieCategories = page)
                    }
                    is ContentDetail -> mutableState.value = mutableState.value.copy(detail = page)
                    is Triple<*, *, *> -> {
                        // Generic types are erased, so this cast checks only that the value is a
                        // Triple, not what its lists hold.
                        @Suppress("UNCHECKED_CAST")
                        val landing = page as Triple<List<HomeRow>, List<TvTab>, List<ContentCard>>
                        mutableState.value = mutableState.value.copy(
                            rows = landing.first,
                            tabs = landing.second,
                            heroItems = landing.third,
                        )
                        // Extras load in their own coroutine, so loading is cleared without
                        // waiting for them.
                        viewModelScope.launch { loadTripleExtras(landing) }
                    }
                }
                val message = if (showMessage) "اطلاعات اپ تازه شد." else null
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    message = message,
                    activeSite = repository.currentSite(),
                )
                if (message != null) {
                    // Clear the notice after a while unless another message replaced it.
                    delay(3000)
                    if (mutableState.value.message == message) {
                        mutableState.value = mutableState.value.copy(message = null)
                    }
                }
            }
            result.onFailure { showError(it) }
        }
    }

    fun setPasswordMode(enabled: Boolean) {
        mutableState.value = mutableState.value.copy(passwordMode = enabled, error = null)
        // Leaving password mode starts pairing only when no pairing is held yet.
        if (!enabled && mutableState.value.pairing == null) startPairing()
    }

    fun startPairing() {
        // Polling runs inside this job, so cancelling it stops any earlier pairing poll and only
        // one runs at a time.
        pairingJob?.cancel()
        pairingJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            runCatching { repository.startPairing() }
                .onSuccess { pairing ->
                    mutableState.value = mutableState.value.copy(booting = false, loading = false, pairing = pairing)
                    pollPairing(pairing)
                }
                .onFailure { showError(it) }
        }
    }

}
