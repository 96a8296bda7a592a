package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(private val repository: EhsanRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(MainUiState())
    private var pairingJob: Job? = null
    private var pendingLauncherPostId: Long? = null
    private var pendingLauncherResume = false

    fun refreshCaptcha() {
        viewModelScope.launch {
            runCatching { repository.captcha() }
                .onSuccess { captcha -> mutableState.value = mutableState.value.copy(captcha = captcha) }
                .onFailure(::showError)
        }
    }

    fun passwordLogin(username: String, password: String, captchaCode: String) {
        val captcha = mutableState.value.captcha
        // The captcha must be loaded and its code exactly four characters.
        if (username.isBlank() || password.isBlank() || captchaCode.length != 4 || captcha == null) {
            mutableState.value = mutableState.value.copy(errorMessage = "نام کاربری، رمز عبور و کد امنیتی چهاررقمی را وارد کنید.")
            return
        }
        // Cancel any pairing in progress so only one login path can set the session.
        pairingJob?.cancel()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, errorMessage = null)
            runCatching { repository.login(username, password, captcha.id, captchaCode) }
                .onSuccess { loginSession ->
                    mutableState.value = mutableState.value.copy(busy = false, session = loginSession)
                    loadLanding()
                }
                .onFailure {
                    showError(it)
                    // Fetch a fresh captcha after every failed attempt so the next try does not
                    // reuse the old one.
                    refreshCaptcha()
                }
        }
    }

    fun openFromLauncher(postId: Long, resume: Boolean = false) {
        if (postId <= 0) return
        // A login still in progress counts as not logged in, so the request is queued instead of
        // racing the session update.
        val loggedIn = mutableState.value.session != null && !mutableState.value.busy
        if (loggedIn) {
            // Clear any queued launcher request so it is not replayed later.
            pendingLauncherPostId = null
            pendingLauncherResume = false
            if (resume) continueWatching(postId) else openDetail(postId)
        } else {
            // Not ready yet: remember the request until the session is available.
            pendingLauncherPostId = postId
            pendingLauncherResume = resume
        }
    }

    fun goHome() {
        mutableState.value = mutableState.value.copy(page = MainPage.HOME, errorMessage = null)
    }

    fun showSearch() {
        mutableState.value = mutableState.value.copy(page = MainPage.SEARCH, detail = null, errorMessage = null)
    }

    fun showAdvancedSearch() {
        mutableState.value = mutableState.value.copy(page = MainPage.ADVANCED_SEARCH, detail = null, errorMessage = null)
        // Options are fetched only once; a non-empty genre list means they are already loaded.
        if (mutableState.value.advancedOptions.genres.isNotEmpty()) return

        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true)
            runCatching { repository.advancedSearchOptions() }
                .onSuccess { options ->
                    mutableState.value = mutableState.value.copy(busy = false, advancedOptions = options)
                }
                .onFailure(::showError)
        }
    }

    fun showProfile() {
        mutableState.value = mutableState.value.copy(page = MainPage.PROFILE, errorMessage = null)
        viewModelScope.launch {
            runCatching { repository.validateSession() }
                .onSuccess { user ->
                    val current = mutableState.value
                    // Prefer the repository's session with the validated user, falling back to the
                    // one already shown.
                    val updated = repository.session.value?.copy(user = user) ?: current.session
                    mutableState.value = current.copy(session = updated)
                }
        }
        // The session list is only loaded for password logins, and does not wait for validation.
        if (mutableState.value.session?.loginMethod == "password") refreshSessions()
    }

}
