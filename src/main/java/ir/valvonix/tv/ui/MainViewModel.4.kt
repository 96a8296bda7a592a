package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(private val repository: EhsanRepository) : ViewModel() {
    /**
     * Blank stored values count as absent when building the first state.
     */
    private val mutableState = MutableStateFlow(
        MainUiState(
            hasServerUrl = repository.getServerUrl().isNotBlank(),
            session = repository.getSession(),
            hasRememberedPassword = repository.getStoredPassword().isNotBlank(),
            favorites = repository.favorites(),
        ),
    )

    // Set once the genre catalog has been fetched successfully; a forced call reloads it anyway.
    private var genreCatalogLoaded = false
    private var genreLoadJob: Job? = null

    fun refreshSessions() {
        // Only password logins have a session list; other sessions return without a request.
        if (mutableState.value.session?.loginMethod != "password") return
        viewModelScope.launch {
            runCatching { repository.sessions() }
                .onSuccess { sessions ->
                    val session = mutableState.value.session
                    mutableState.value = mutableState.value.copy(
                        session = session?.copy(user = session.user.copy(activeSessionCount = sessions.size)),
                        sessions = sessions,
                    )
                }
                .onFailure(::showError)
        }
    }

    fun deleteSession(sessionId: String) {
        if (mutableState.value.session?.loginMethod != "password") return
        viewModelScope.launch {
            runCatching { repository.deleteSession(sessionId) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(notice = "نشست انتخاب‌شده حذف شد.")
                    // Reloads the list so both the sessions and the active count show the removal.
                    refreshSessions()
                }
                .onFailure(::showError)
        }
    }

    fun showCategories() {
        mutableState.value = mutableState.value.copy(page = MainPage.CATEGORIES, error = null)
        ensureGenres()
    }

    fun ensureGenres(force: Boolean = false) {
        // Returns when already loaded unless forced, and never starts a second fetch while one is
        // still running, even when forced.
        if ((!force && genreCatalogLoaded) || genreLoadJob?.isActive == true) return
        val job = viewModelScope.launch {
            runCatching { repository.genres() }
                .onSuccess { catalog ->
                    genreCatalogLoaded = true
                    mutableState.value = mutableState.value.copy(error = null, genreCatalog = catalog)
                }
                .onFailure { error ->
                    mutableState.value = mutableState.value.copy(error = error.message ?: "بارگذاری ژانرها انجام نشد.")
                }
        }
        // Kept so the isActive check above can see a fetch in flight.
        genreLoadJob = job
    }

    fun showWatchlist() {
        mutableState.value = mutableState.value.copy(page = MainPage.WATCHLIST, error = null)
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isLoading = true)
            runCatching { repository.watchlist() }
                .onSuccess { titles -> mutableState.value = mutableState.value.copy(isLoading = false, watchlist = titles) }
                .onFailure(::showError)
        }
    }

}
