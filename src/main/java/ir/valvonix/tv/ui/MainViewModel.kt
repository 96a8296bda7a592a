package ir.valvonix.tv.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.launcher.LauncherChannelManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class MainViewModel(
    private val repository: EhsanRepository,
    private val launcherChannels: LauncherChannelManager,
    private val playbackPreferences: SharedPreferences,
) : ViewModel() {
    private val mutableState = MutableStateFlow(
        MainUiState(
            session = repository.session.value,
            server = repository.currentSite(),
        )
    )
    val state: StateFlow<MainUiState> = mutableState.asStateFlow()

    private var pairingJob: Job? = null
    private var genreLoadJob: Job? = null
    private var genreCatalogLoaded = false
    private var browseFilters = BrowseFilters()
    /**
     * Read by the refresh loop in init; while true, periodic reloads are skipped.
     */
    private var playbackActive = false
    private var pendingLauncherResume = false
    private var pendingLauncherPostId: Long? = null

    private val progressSaveMutex = Mutex()
    private val progressSaveJobs = mutableMapOf<String, Job>()
    private val lastSuccessfulProgress = mutableMapOf<String, Triple<Long, Long, Boolean>>()
    private val successfulProgressResets = mutableMapOf<String, String>()

    init {
        viewModelScope.launch {
            loadConfig()
            if (repository.session.value == null) {
                startPairing()
                refreshCaptcha()
            } else {
                restoreSession()
            }
        }
        // Refreshes the content every 15 minutes while signed in and not playing.
        viewModelScope.launch {
            // Waits before the first pass so the first refresh comes 15 minutes after start (15 *
            // 60 * 1000 = 900,000 ms), not alongside the initial load above.
            delay(15 * 60 * 1000L)
            while (true) {
                if (!playbackActive && repository.session.value != null) reload(false)
                delay(15 * 60 * 1000L)
            }
        }
    }

    fun setPlaybackActive(active: Boolean) {
        playbackActive = active
    }

    fun changeServer(domain: String) {
        // An invalid domain only sets an error, leaving the current server and any pairing
        // untouched.
        if (!repository.selectServer(domain)) {
            mutableState.value = mutableState.value.copy(error = "دامنه واردشده معتبر نیست.")
            return
        }
        // Stops any pairing against the previous server; its code is cleared in the state below.
        pairingJob?.cancel()
        mutableState.value = mutableState.value.copy(
            pairingCode = null,
            server = repository.currentSite(),
        )
        viewModelScope.launch {
            loadConfig()
            // Loads the config for the new server before pairing or reloading.
            if (repository.session.value == null) startPairing() else reload(true)
        }
    }

}
