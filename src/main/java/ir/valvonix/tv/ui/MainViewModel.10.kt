package ir.valvonix.tv.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.ApiException
import ir.valvonix.tv.data.DevicePairing
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.launcher.LauncherChannelManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : ViewModel() {
    private val repository = EhsanRepository()
    private val launcherChannels = LauncherChannelManager(application)
    private val mutableState = MutableStateFlow(MainUiState(selectedSite = repository.currentSite()))

    val uiState: StateFlow<MainUiState>
        get() = mutableState

    private var pairingJob: Job? = null

    private suspend fun loadConfig() {
        // A failed config load leaves the state as it was; selectedSite is read again after
        // success because loading the config may change it.
        runCatching { repository.config() }
            .onSuccess { config -> mutableState.value = mutableState.value.copy(config = config, selectedSite = repository.currentSite()) }
    }

    private suspend fun restoreSession() {
        runCatching { repository.validateSession() }
            .onSuccess { user ->
                mutableState.value = mutableState.value.copy(loading = false, session = repository.session.value)
                loadLanding()
            }
            .onFailure { error ->
                // Only an auth rejection drops the stored session; other failures keep it.
                when {
                    error is ApiException && error.statusCode in setOf(401, 403) -> {
                        repository.clearLocalSession()
                        // A failure while clearing launcher channels is ignored, so sign-out still
                        // finishes and pairing still starts.
                        runCatching { launcherChannels.clear() }
                        mutableState.value = mutableState.value.copy(
                            loading = false,
                            session = null,
                        )
                        startPairing()
                    }
                    else -> {
                        mutableState.value = mutableState.value.copy(
                            loading = false,
                            session = repository.session.value,
                            errorMessage = "ارتباط با سرور موقتاً برقرار نشد. ورود شما حفظ شده است؛ دوباره تلاش کنید.",
                        )
                    }
                }
            }
    }

    private fun pollPairing(pairing: DevicePairing) {
        pairingJob = viewModelScope.launch {
            val startedAt = System.currentTimeMillis()
            // expiresAt is taken as epoch seconds, so "1000" becomes 1,000,000 ms; a non-numeric
            // value falls back to 15 minutes from the start of polling.
            val expiresAt = pairing.expiresAt.toLongOrNull()?.times(1000L) ?: (startedAt + 15 * 60 * 1000L)
            // The server interval is clamped to 2–15 s, so 0 polls every 2000 ms and 60 every
            // 15000 ms.
            val pollEvery = pairing.pollIntervalSeconds.coerceIn(2, 15) * 1000L
            while (coroutineContext.isActive) {
                // Expiry is checked before the wait, so one last poll can run up to pollEvery
                // after expiry.
                if (System.currentTimeMillis() >= expiresAt) {
                    mutableState.value = mutableState.value.copy(screen = TvScreen.Login, pairing = null, busy = false, errorMessage = "کد برنامه منقضی شد. کد جدید بسازید.")
                    return@launch
                }
                delay(pollEvery)
                runCatching { repository.checkPairing(pairing.pairingId) }
                    .onSuccess { status ->
                        when (status.status.lowercase()) {
                            "approved" -> {
                                // When the status carries no user, the user from the stored
                                // session is kept.
                                mutableState.value = mutableState.value.copy(user = status.user ?: repository.session.value.user, pairing = null, screen = TvScreen.Loading, busy = false, errorMessage = null)
                                loadLanding()
                                return@launch
                            }
                            "rejected", "expired", "cancelled", "canceled" -> {
                                mutableState.value = mutableState.value.copy(screen = TvScreen.Login, pairing = null, busy = false, errorMessage = "کد برنامه باطل شد. کد جدید بسازید.")
                                return@launch
                            }
                        }
                    }
                    .onFailure { error ->
                        mutableState.value = mutableState.value.copy(pairing = null, screen = TvScreen.Login, busy = false, errorMessage = error.friendlyTvMessage("کد برنامه فعال نشد."))
                        return@launch
                    }
            }
        }
    }

}
