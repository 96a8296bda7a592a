/*
 * Keeps the TV app's whole screen state in one StateFlow and updates it in response to user
 * actions: sign-in by device code or password, the home landing data, browsing, search, details,
 * watchlist, notifications, sessions and watch progress. Most actions follow the same pattern.
 * They copy the current MainUiState with busy and error flags, call a suspend repository method
 * inside viewModelScope through runCatching, then write the result or hand the failure to
 * showError. Startup loads the config, then either starts pairing and fetches a captcha, or
 * validates the stored session. Each successful sign-in path ends in loadLanding, which also opens
 * any post that openFromLauncher queued. Progress saves update the state at once, then send to the
 * server in per-item coroutines that a mutex serializes and that the success maps below
 * de-duplicate.
 */
package ir.valvonix.tv.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.AdvancedSearchFilters
import ir.valvonix.tv.data.ApiException
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.DevicePairing
import ir.valvonix.tv.data.PairingPoll
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.FilterOption
import ir.valvonix.tv.data.GenreCatalog
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.TvTab
import ir.valvonix.tv.data.WatchProgress
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.launcher.LauncherChannelManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import java.net.HttpURLConnection

/**
 * Built through Factory, so the ViewModelProvider can pass in the repository, the launcher channel
 * manager and the preferences that hold the playback quality order.
 */
class MainViewModel(
    private val repository: EhsanRepository,
    internal val launcherChannels: LauncherChannelManager,
    private val playbackPreferences: SharedPreferences,
) : ViewModel() {
    /**
     * Seeded from the repository's stored session and current site, so a signed-in user has a
     * non-null session in the state before any network call returns.
     */
    private val mutableState = MutableStateFlow(
        MainUiState(
            session = repository.session.value,
            serverDomain = repository.currentSite(),
        )
    )
    /**
     * Read-only view for the UI. Every write replaces the whole value with a copy of the current
     * one, and viewModelScope runs these coroutines on the main dispatcher.
     */
    val state: StateFlow<MainUiState> = mutableState.asStateFlow()

    /**
     * Holds the coroutine that both requests the code and polls it, so cancelling it stops polling
     * too. A new pairing, password login, server change or logout cancels it first.
     */
    private var pairingJob: Job? = null
    /**
     * Lets ensureGenres refuse to start a second genre load while one is still running.
     */
    private var genreLoadJob: Job? = null
    /**
     * Set after any successful genres() call, from ensureGenres or from reload on the categories
     * page. After that, only a forced ensureGenres fetches again.
     */
    private var genreCatalogLoaded = false
    /**
     * Filters for the current browse key. openTab and openRow reset them to defaults, filterBrowse
     * replaces them, and browsePage and reload reuse them.
     */
    private var browseFilters = BrowseFilters()
    /**
     * Read only by the periodic refresh loop in init, so a background reload never runs while the
     * player reports itself active.
     */
    private var playbackActive = false
    /**
     * A launcher request that arrived before the model was ready. A null post id means nothing is
     * pending, and loadLanding or a later ready call to openFromLauncher consumes it.
     */
    private var pendingLauncherResume = false
    private var pendingLauncherPostId: Long? = null

    /**
     * Serializes all progress uploads across items, so at most one repository.saveProgress call
     * runs at a time, and the checks and updates of the success maps inside it cannot interleave.
     */
    private val progressSaveMutex = Mutex()
    /**
     * The latest save job per progress key. A newer call for the same key cancels and replaces the
     * older job.
     */
    private val progressSaveJobs = mutableMapOf<String, Job>()
    /**
     * The last (position, duration, completed) triple the server accepted for each key, so an
     * identical save is not sent again.
     */
    private val lastSuccessfulProgress = mutableMapOf<String, Triple<Long, Long, Boolean>>()
    /**
     * The progressResetId last sent successfully for each key, so a reset is sent only once per
     * id.
     */
    private val successfulProgressResets = mutableMapOf<String, String>()

    init {
        // loadConfig runs before the sign-in branch, so when it succeeds the config is already in
        // the state before pairing or session validation starts.
        viewModelScope.launch {
            loadConfig()
            // With no stored session, both login modes are prepared: a pairing code is requested
            // and polled, and a captcha is fetched for password login.
            if (repository.session.value == null) {
                startPairing()
                refreshCaptcha()
            } else {
                // A stored session is checked with the server before the landing data loads.
                restoreSession()
            }
        }
        // Refreshes the content every 15 minutes while signed in and not playing.
        viewModelScope.launch {
            // Waits 900,000 ms before the first pass, so the refresh does not repeat the load done
            // at startup. The loop lasts as long as viewModelScope and runs reload(false), which
            // shows no message.
            delay(15 * 60 * 1000L)
            while (true) {
                if (!playbackActive && repository.session.value != null) reload(false)
                delay(15 * 60 * 1000L)
            }
        }
    }

    /**
     * Called by the player. Setting true only pauses the periodic reload, so the caller must set
     * it back to false when playback ends.
     */
    fun setPlaybackActive(active: Boolean) {
        playbackActive = active
    }

    /**
     * An invalid domain only sets an error and changes nothing else. A valid one cancels pairing
     * and clears the shown code, then reloads the config. Signed-out users then get a new pairing,
     * and signed-in users get a reload with a message.
     */
    fun changeServer(domain: String) {
        if (!repository.selectServer(domain)) {
            mutableState.value = mutableState.value.copy(error = "دامنه واردشده معتبر نیست.")
            return
        }
        pairingJob?.cancel()
        mutableState.value = mutableState.value.copy(
            pairing = null,
            serverDomain = repository.currentSite(),
        )
        viewModelScope.launch {
            loadConfig()
            if (repository.session.value == null) startPairing() else reload(true)
        }
    }

    /**
     * Refreshes whatever the current page shows. The page is captured before loadConfig suspends,
     * so navigating during the config load does not change which request runs. For example, on
     * SEARCH or HOME the else branch reloads the landing data.
     */
    fun reload(showMessage: Boolean) {
        viewModelScope.launch {
            val currentPage = mutableState.value.page
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            loadConfig()
            val result = runCatching {
                // The branches return different types, so the result is handled by type below. A
                // BROWSE or DETAIL page with nothing loaded yields null, which matches no case and
                // only clears busy.
                when (currentPage) {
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
                        mutableState.value = mutableState.value.copy(genreCatalog = page)
                    }
                    is ContentDetail -> mutableState.value = mutableState.value.copy(detail = page)
                    is Triple<*, *, *> -> {
                        @Suppress("UNCHECKED_CAST")
                        val landing = page as Triple<List<HomeRow>, List<TvTab>, List<ContentCard>>
                        // Featured and continue-watching both take the third list, as loadLanding
                        // does.
                        mutableState.value = mutableState.value.copy(
                            homeRows = landing.first,
                            tabs = landing.second,
                            featured = landing.third,
                            continueItems = landing.third,
                        )
                        // Starts the launcher sync, the notification refresh and, unless already
                        // loaded, the genre catalog. It runs in its own coroutine, so the busy and
                        // message update below does not wait for it.
                        viewModelScope.launch { loadLandingExtras(landing) }
                    }
                }
                val message = if (showMessage) "اطلاعات اپ تازه شد." else null
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    message = message,
                    serverDomain = repository.currentSite(),
                )
                // onSuccess is inline, so delay can suspend inside it. The failure handler below
                // runs only when the load itself failed.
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

    /**
     * Switching back to code login requests a new code only when none is shown. Password login
     * clears the pairing, so returning from it always fetches a new one.
     */
    fun setPasswordMode(enabled: Boolean) {
        mutableState.value = mutableState.value.copy(loginWithPassword = enabled, error = null)
        if (!enabled && mutableState.value.pairing == null) startPairing()
    }

    /**
     * A failure to get a code goes through showError, and no polling starts.
     */
    fun startPairing() {
        pairingJob?.cancel()
        pairingJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.startPairing() }
                .onSuccess { pairing ->
                    mutableState.value = mutableState.value.copy(starting = false, busy = false, pairing = pairing)
                    // Suspends inside pairingJob until the code is authorized, expires or reaches
                    // its deadline.
                    pollPairing(pairing)
                }
                .onFailure { showError(it) }
        }
    }

    /**
     * The captcha id is required by passwordLogin. A new captcha is fetched at startup, after
     * logout is not one of those points, and after each failed login attempt.
     */
    fun refreshCaptcha() {
        viewModelScope.launch {
            runCatching { repository.captcha() }
                .onSuccess { captcha -> mutableState.value = mutableState.value.copy(captcha = captcha) }
                .onFailure(::showError)
        }
    }

    fun passwordLogin(username: String, password: String, captchaCode: String) {
        val captcha = mutableState.value.captcha
        // Rejects input locally before any request. The code must be exactly four characters, and
        // login is blocked while no captcha has been fetched.
        if (username.isBlank() || password.isBlank() || captchaCode.length != 4 || captcha == null) {
            mutableState.value = mutableState.value.copy(error = "نام کاربری، رمز عبور و کد امنیتی چهاررقمی را وارد کنید.")
            return
        }
        // Cancel any pairing in progress so only one login path can set the session; its code goes
        // too, so going back to code login fetches a new one that is polled.
        pairingJob?.cancel()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null, pairing = null)
            runCatching { repository.login(username, password, captcha.captchaId, captchaCode) }
                .onSuccess { loginSession ->
                    mutableState.value = mutableState.value.copy(busy = false, session = loginSession)
                    loadLanding()
                }
                .onFailure {
                    showError(it)
                    // Each failed attempt also requests a new captcha, so the next try uses a
                    // fresh id.
                    refreshCaptcha()
                }
        }
    }

    /**
     * Non-positive ids are ignored. The model counts as ready only with a session and no busy
     * operation. Otherwise the request is stored, and loadLanding or a later ready call here
     * consumes it.
     */
    fun openFromLauncher(postId: Long, resume: Boolean = false) {
        if (postId <= 0) return
        val loggedIn = mutableState.value.session != null && !mutableState.value.busy
        if (loggedIn) {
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
        mutableState.value = mutableState.value.copy(page = MainPage.HOME, error = null)
    }

    fun showSearch() {
        // Clearing detail means a later returnToDetail has to load the detail again.
        mutableState.value = mutableState.value.copy(page = MainPage.SEARCH, detail = null, error = null)
    }

    /**
     * The options are fetched only while their genre list is empty, so an empty answer is fetched
     * again on the next visit.
     */
    fun showAdvancedSearch() {
        mutableState.value = mutableState.value.copy(page = MainPage.ADVANCED_SEARCH, detail = null, error = null)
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

    /**
     * The profile's user data is refreshed from validateSession. A failure there is ignored and
     * leaves the shown session as it was.
     */
    fun showProfile() {
        mutableState.value = mutableState.value.copy(page = MainPage.PROFILE, error = null)
        viewModelScope.launch {
            runCatching { repository.validateSession() }
                .onSuccess { user ->
                    val current = mutableState.value
                    // Prefers the repository's stored session, updated with the new user, and
                    // keeps the state's session when the repository has none.
                    val updated = repository.session.value?.copy(user = user) ?: current.session
                    mutableState.value = current.copy(session = updated)
                }
        }
        // The session list exists only for password logins. It loads alongside the validation
        // above, and refreshSessions checks the login method again itself.
        if (mutableState.value.session?.loginMethod == "password") refreshSessions()
    }

    /**
     * The user's sessionCount is rewritten from the size of the returned list, so the profile and
     * the list stay in agreement.
     */
    fun refreshSessions() {
        if (mutableState.value.session?.loginMethod != "password") return
        viewModelScope.launch {
            runCatching { repository.sessions() }
                .onSuccess { sessions ->
                    val session = mutableState.value.session
                    mutableState.value = mutableState.value.copy(
                        session = session?.copy(user = session.user.copy(sessionCount = sessions.size)),
                        activeSessions = sessions,
                    )
                }
                .onFailure(::showError)
        }
    }

    /**
     * After a successful delete the list and count are fetched again, not edited locally.
     */
    fun deleteSession(sessionId: String) {
        if (mutableState.value.session?.loginMethod != "password") return
        viewModelScope.launch {
            runCatching { repository.deleteSession(sessionId) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(message = "نشست انتخاب‌شده حذف شد.")
                    refreshSessions()
                }
                .onFailure(::showError)
        }
    }

    fun showCategories() {
        mutableState.value = mutableState.value.copy(page = MainPage.CATEGORIES, error = null)
        ensureGenres()
    }

    /**
     * force reloads an already loaded catalog, but no call starts a second load while one is
     * active. A failure sets only the error, with its own fallback text, and leaves busy
     * unchanged.
     */
    fun ensureGenres(force: Boolean = false) {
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
        genreLoadJob = job
    }

    fun showWatchlist() {
        mutableState.value = mutableState.value.copy(page = MainPage.WATCHLIST, error = null)
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true)
            runCatching { repository.watchlist() }
                .onSuccess { titles -> mutableState.value = mutableState.value.copy(busy = false, watchlistItems = titles) }
                .onFailure(::showError)
        }
    }

    /**
     * The item is removed from the local list only after the server accepts the change, and
     * nothing is fetched again.
     */
    fun removeWatchlist(card: ContentCard) {
        viewModelScope.launch {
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
     * With markRead, the unread count drops to zero as soon as the list arrives, and the server is
     * told only when at least one item was unread. Without it, the unread items in the list are
     * counted.
     */
    fun loadNotifications(markRead: Boolean = true) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true)
            runCatching {
                repository.notifications()
            }.onSuccess { notifications ->
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    notifications = notifications,
                    unreadNotifications = if (markRead) 0 else notifications.count { notification -> !notification.read }
                )
                if (markRead && notifications.any { !it.read }) {
                    // A failed mark-as-read is ignored
                    runCatching { repository.readNotifications() }
                }
            }.onFailure(::showError)
        }
    }

    /**
     * The local list drops the notification only after the server confirms the delete.
     */
    fun deleteNotification(id: String) {
        viewModelScope.launch {
            runCatching { repository.deleteNotification(id) }.onSuccess {
                mutableState.value = mutableState.value.copy(
                    notifications = mutableState.value.notifications.filterNot { notification -> notification.id == id }
                )
            }.onFailure(::showError)
        }
    }

    /**
     * Filters are reset before the fetch. The placeholder page shows the tab's label with page 1
     * of 1, so browsePage(2) returns early until the real page replaces it.
     */
    fun openTab(tab: TvTab) {
        browseFilters = BrowseFilters()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                page = MainPage.BROWSE,
                busy = true,
                error = null,
                browse = BrowsePage(tab.key, tab.label, emptyList(), 1, 1)
            )
            runCatching {
                repository.browse(tab.key)
            }.onSuccess { page ->
                mutableState.value = mutableState.value.copy(page = MainPage.BROWSE, browse = page, busy = false)
            }.onFailure(::showError)
        }
    }

    /**
     * Like openTab, this resets filters and fetches the key's first page with default filters.
     */
    fun openRow(row: HomeRow) {
        browseFilters = BrowseFilters()
        viewModelScope.launch {
            // Show the row's page right away with no items while the first page loads
            mutableState.value = mutableState.value.copy(
                busy = true,
                error = null,
                page = MainPage.BROWSE,
                browse = BrowsePage(row.key, row.title, emptyList(), 1, 1)
            )
            runCatching { repository.browse(row.key) }
                .onSuccess { page ->
                    mutableState.value = mutableState.value.copy(busy = false, page = MainPage.BROWSE, browse = page)
                }
                .onFailure { showError(it) }
        }
    }

    /**
     * Ignores a blank key and pages outside 1..pages. For example, with pages = 5, browsePage(6)
     * and browsePage(0) do nothing.
     */
    fun browsePage(page: Int) {
        val browse = mutableState.value.browse ?: return
        val key = browse.key
        if (key.isBlank() || page < 1 || page > browse.pages) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching {
                // Advanced search results are paged through the advanced search query
                if (key == "advanced-search") {
                    // Uses the filters advancedSearch stored in the state, so paging repeats the
                    // same query.
                    repository.advancedSearch(mutableState.value.advancedFilters, page)
                } else {
                    repository.browse(key, page, browseFilters)
                }
            }
                .onSuccess { result ->
                    mutableState.value = mutableState.value.copy(busy = false, browse = result)
                }
                .onFailure { showError(it) }
        }
    }

    /**
     * Always returns to page 1. The filters are stored before the fetch, so later paging and
     * reloads use them even when this request fails.
     */
    fun filterBrowse(genre: String, year: String, minImdb: Float, sort: String) {
        val current = mutableState.value.browse ?: return
        browseFilters = BrowseFilters(genre, year, minImdb, sort)
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.browse(current.key, 1, browseFilters) }
                .onSuccess { result ->
                    mutableState.value = mutableState.value.copy(busy = false, browse = result)
                }
                .onFailure { showError(it) }
        }
    }

    /**
     * The item is dropped from continueItems only after the server deletes its progress.
     */
    fun removeContinue(card: ContentCard) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.deleteProgress(card.id) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        continueItems = mutableState.value.continueItems.filterNot { it.id == card.id },
                        message = "از ادامه تماشا حذف شد."
                    )
                }
                .onFailure { showError(it) }
        }
    }

    /**
     * Passes the card's own progress, so the private overload can skip the progress request when
     * it is present.
     */
    fun continueWatching(card: ContentCard) {
        continueWatching(card.id, card.progress)
    }

    // Resumes a title from its saved progress, or opens its detail page when it was watched to the end.
    private fun continueWatching(postId: Long, knownProgress: WatchProgress? = null) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching {
                val detail = repository.details(postId)
                // Without known progress, the first entry the server returns is used. With none,
                // the error text ends up in the state through showError.
                val progress = knownProgress
                    ?: repository.progress(postId).firstOrNull()
                    ?: error("زمان ادامه تماشا پیدا نشد.")
                val playback = detail.playback
                // Titles without seasons, or with no matching season, leave season and episode
                // null, so the variants come from the title-level playback.
                val season = playback?.seasons?.firstOrNull { it.number == progress.seasonNo }
                // Matches by episode key when the progress has one. If that finds nothing, or the
                // key is blank, it matches by episode number.
                val episode = season?.episodes?.firstOrNull { progress.episodeKey.isNotBlank() && it.key == progress.episodeKey }
                    ?: season?.episodes?.firstOrNull { it.number == progress.episodeNo }
                val variants = episode?.variants ?: playback?.variants.orEmpty()
                // Prefers the saved version when it is available, then the first available
                // version.
                val variant = variants.firstOrNull { it.number == progress.versionNo && it.available }
                    ?: variants.firstOrNull { it.available }
                    ?: error("نسخه قابل پخش پیدا نشد.")
                // The quality order comes from three preference slots, with defaults 720, 480 and
                // 1080 when unset.
                val preferredQuality = listOf(
                    playbackPreferences.getString("quality_1", "720") ?: "720",
                    playbackPreferences.getString("quality_2", "480") ?: "480",
                    playbackPreferences.getString("quality_3", "1080") ?: "1080",
                )
                // Checks each preference as a substring of a quality's value or label, in
                // preference order. For example, with the defaults and qualities "1080p" and
                // "480p", 720 matches nothing and 480 picks "480p". With no match, the first
                // quality is used.
                val quality = preferredQuality.firstNotNullOfOrNull { preference ->
                    variant.qualities.firstOrNull { quality ->
                        quality.quality.contains(preference) || quality.label.contains(preference)
                    }
                } ?: variant.qualities.firstOrNull()
                    ?: error("کیفیت قابل پخش پیدا نشد.")
                // Playback resumes at the saved position.
                val selection = PlaybackSelection(detail, season, episode, variant, quality, progress.positionMs)
                selection to progress
            }
                .onSuccess { (selection, progress) ->
                    if (progress.completed || progress.percent >= 95) {
                        val currentState = mutableState.value
                        val detail = selection.detail
                        val updatedProgress = currentState.progress.filterNot {
                            it.postId == progress.postId &&
                                it.seasonNo == progress.seasonNo &&
                                (if (progress.episodeKey.isNotBlank()) {
                                    it.episodeKey == progress.episodeKey
                                } else {
                                    it.episodeNo == progress.episodeNo
                                }) &&
                                it.versionNo == progress.versionNo
                        }
                        mutableState.value = currentState.copy(
                            busy = false,
                            page = MainPage.DETAIL,
                            detail = detail,
                            progress = listOf(progress) + updatedProgress,
                            resumeSelection = null,
                            message = "آخرین قسمت تا پایان دیده شده است (۱۰۰٪).",
                        )
                    } else {
                        // The UI watches resumeSelection to start playback and must then call
                        // consumeResumeSelection.
                        mutableState.value = mutableState.value.copy(busy = false, resumeSelection = selection)
                    }
                }
                .onFailure(::showError)
        }
    }

    /**
     * Clearing it stops the same selection from starting playback a second time.
     */
    fun consumeResumeSelection() {
        mutableState.value = mutableState.value.copy(resumeSelection = null)
    }

    fun search(query: String, page: Int = 1) {
        // Length is checked after trimming. For example, " a " has length 1 and is rejected
        // without a request.
        if (query.trim().length < 2) {
            mutableState.value = mutableState.value.copy(error = "حداقل دو حرف وارد کنید.")
            return
        }
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.search(query.trim(), page) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(busy = false, page = MainPage.SEARCH, search = it)
                }
                .onFailure(::showError)
        }
    }

    fun advancedSearch(filters: AdvancedSearchFilters) {
        viewModelScope.launch {
            // The filters are stored before the request, so browsePage can page these results even
            // when this first call is still running.
            mutableState.value = mutableState.value.copy(busy = true, error = null, advancedFilters = filters)
            runCatching { repository.advancedSearch(filters) }
                .onSuccess { page -> mutableState.value = mutableState.value.copy(page = MainPage.ADVANCED_SEARCH, busy = false, browse = page) }
                .onFailure(::showError)
        }
    }

    /**
     * A failed progress request only gives an empty progress list, but a failed detail request
     * shows an error and keeps the current page.
     */
    fun openDetail(postId: Long) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching {
                val detail = repository.details(postId)
                detail to runCatching { repository.progress(postId) }.getOrDefault(emptyList())
            }.onSuccess { (detail, progress) ->
                mutableState.value = mutableState.value.copy(page = MainPage.DETAIL, busy = false, detail = detail, progress = progress)
            }.onFailure(::showError)
        }
    }

    /** Shows the already loaded detail again when it belongs to [postId]; otherwise loads it. */
    fun returnToDetail(postId: Long) {
        if (mutableState.value.detail?.card?.id == postId) {
            mutableState.value = mutableState.value.copy(page = MainPage.DETAIL, error = null)
        } else openDetail(postId)
    }

    /**
     * The target is taken from the detail shown at call time. The local inWatchlist flag flips
     * only after the server accepts the change.
     */
    fun toggleWatchlist() {
        val detail = mutableState.value.detail ?: return
        val target = !detail.inWatchlist
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.setWatchlist(detail.card.id, target) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        detail = detail.copy(inWatchlist = target),
                        message = if (target) "به لیست تماشا اضافه شد." else "از لیست تماشا حذف شد.",
                    )
                }.onFailure(::showError)
        }
    }

    /**
     * The annotation declares JSONException for Java callers. A call with no signed-in user id
     * returns without a message, and both the variant and the quality must allow downloads.
     */
    @Throws(JSONException::class)
    fun addDownload(selection: PlaybackSelection) {
        val userId = mutableState.value.session?.user?.id ?: return
        if (!selection.quality.downloadable || !selection.variant.downloadable) {
            mutableState.value = mutableState.value.copy(error = "این کیفیت امکان دانلود ندارد.")
            return
        }
        DownloadStore.add(selection, userId)
        mutableState.value = mutableState.value.copy(message = "دانلود به صف اضافه شد.")
    }

    private companion object {
        /**
         * Position divided by duration at or above this ratio counts as finished. For a 6,000,000
         * ms item, that is from 5,700,000 ms.
         */
        const val AUTO_COMPLETE_RATIO = 0.95
    }

    fun saveProgress(
        selection: PlaybackSelection,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean
    ) {
        // A zero or negative duration is ignored, which also keeps the divisions below from
        // dividing by zero.
        if (durationMs <= 0L) return
        // Example: position 5,700,000 of 6,000,000 gives 0.95, so the item is complete, saved at
        // 6,000,000 and 100 percent. Position 1,500,000 gives 25 percent.
        val isComplete = completed || positionMs.toDouble() / durationMs >= AUTO_COMPLETE_RATIO
        // A completed item is saved at its full duration; otherwise the position is clamped.
        val persistedPositionMs = if (isComplete) durationMs else positionMs.coerceIn(0L, durationMs)
        val percent = ((persistedPositionMs.toDouble() / durationMs) * 100.0).toFloat()
            .coerceIn(0f, 100f)
        // A blank episode key falls back to the episode number as text. For example, post 42,
        // season 1, episode 3 with no key and version 2 gives the key "42:1:3:2".
        val normalizedEpisodeKey = selection.episodeKey.takeIf { it.isNotBlank() }
            ?: selection.episodeNo.toString()
        val key = "${selection.postId}:${selection.seasonNo}:$normalizedEpisodeKey:${selection.versionNo}"
        val updatedProgress = WatchProgress(
            selection.postId,
            selection.itemType,
            selection.seasonNo,
            selection.episodeNo,
            selection.versionNo,
            persistedPositionMs,
            durationMs,
            percent,
            isComplete,
            selection.episodeKey
        )
        // The new entry replaces any earlier one for the same episode and version, at the front.
        val updatedProgressList = listOf(updatedProgress) + mutableState.value.progress
            .filterNot {
                // Stored entries are normalized the same way, so an entry saved with a blank key
                // matches one identified by number.
                val progressEpisodeKey = it.episodeKey.ifBlank { it.episodeNo.toString() }
                it.postId == updatedProgress.postId &&
                    it.seasonNo == updatedProgress.seasonNo &&
                    progressEpisodeKey == normalizedEpisodeKey &&
                    it.versionNo == updatedProgress.versionNo
            }
        // A completed item leaves Continue Watching; otherwise it moves to the front.
        val optimisticContinue = if (updatedProgress.completed) {
            mutableState.value.continueItems.filterNot { it.id == selection.postId }
        } else {
            listOf(
                selection.detail.card.copy(progress = updatedProgress)
            ) + mutableState.value.continueItems.filterNot { it.id == selection.postId }
        }
        mutableState.value = mutableState.value.copy(
            progress = updatedProgressList,
            continueItems = optimisticContinue
        )
        // Compared by value with the last accepted triple, so only a change in position, duration
        // or completion is sent again.
        val snapshot = Triple(persistedPositionMs, durationMs, isComplete)
        val resetId = selection.progressResetId
        // Nothing to send when the reset (if any) and this snapshot were both already accepted.
        if ((resetId.isBlank() || successfulProgressResets[key] == resetId) &&
            lastSuccessfulProgress[key] == snapshot
        ) return
        // Cancel any save still pending for the same item.
        progressSaveJobs.remove(key)?.cancel()
        // LAZY start lets the job be stored in progressSaveJobs before its body runs, so the
        // identity check inside sees its own entry. lateinit lets the completion handler refer to
        // the job.
        lateinit var saveJob: Job
        saveJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            progressSaveMutex.withLock {
                // Removes its map entry only while it is still the latest job for this key. A
                // newer call would have replaced the entry already.
                if (progressSaveJobs[key] === currentCoroutineContext()[Job]) {
                    progressSaveJobs.remove(key)
                }
                // Checked again inside the lock, because an earlier save for the same key may have
                // succeeded while this job waited.
                val shouldSaveReset = !resetId.isBlank() &&
                    successfulProgressResets[key] != resetId
                if (shouldSaveReset || lastSuccessfulProgress[key] != snapshot) {
                    try {
                        repository.saveProgress(
                            selection,
                            persistedPositionMs,
                            durationMs,
                            isComplete,
                            shouldSaveReset
                        )
                        if (shouldSaveReset) successfulProgressResets[key] = resetId
                        lastSuccessfulProgress[key] = snapshot
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // A failed save is not recorded, so a later call sends it again.
                    }
                }
            }
        }
        progressSaveJobs[key] = saveJob
        saveJob.start()
        // Runs after success, failure or cancellation, and removes the entry only when no newer
        // job has replaced it.
        saveJob.invokeOnCompletion {
            if (progressSaveJobs[key] === saveJob) progressSaveJobs.remove(key)
        }
    }

    fun canPlayOffline(): Boolean {
        // Falls back to 168 hours, seven days, when the config is not loaded or has no value.
        val refreshHours =
            mutableState.value.config?.offlineEntitlementRefreshHours
                ?: 168
        return repository.canUseOffline(refreshHours)
    }

    fun logout() {
        pairingJob?.cancel()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true)
            // Failures of the server logout and of clearing launcher channels are ignored, so
            // logging out always ends signed out locally.
            runCatching { repository.logout() }
            runCatching { launcherChannels.clear() }

            // Replaces the state with a fresh one that keeps only the config and the domain.
            // Private fields such as genreCatalogLoaded and the progress maps keep their values.
            mutableState.value = MainUiState(
                busy = false,
                config = mutableState.value.config,
                serverDomain = repository.currentSite()
            )

            // Starts a new device code right away. The captcha is not fetched again here.
            startPairing()
        }
    }

    fun dismissNotice() {
        mutableState.value = mutableState.value.copy(
            message = null,
            error = null
        )
    }

    /**
     * Only a successful load changes the state.
     */
    private suspend fun loadConfig() {
        // A failed config load leaves the state as it was; serverDomain is read again after
        // success because loading the config may change it.
        runCatching { repository.config() }
            .onSuccess { config -> mutableState.value = mutableState.value.copy(config = config, serverDomain = repository.currentSite()) }
    }

    /**
     * The returned user is not used directly. The session written to the state is read from the
     * repository.
     */
    private suspend fun restoreSession() {
        runCatching { repository.validateSession() }
            .onSuccess { user ->
                mutableState.value = mutableState.value.copy(busy = false, session = repository.session.value)
                loadLanding()
            }
            .onFailure { error ->
                // Only an auth rejection drops the stored session; other failures keep it.
                when {
                    // Only 401 and 403 count as rejections. Launcher channels are cleared too, and
                    // a new pairing starts.
                    error is ApiException && error.statusCode in setOf(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN) -> {
                        repository.clearLocalSession()
                        runCatching { launcherChannels.clear() }
                        mutableState.value = mutableState.value.copy(
                            busy = false,
                            session = null,
                        )
                        startPairing()
                    }
                    else -> {
                        // The stored session stays and landing is not loaded, so the user keeps
                        // the last shown content until a reload succeeds.
                        mutableState.value = mutableState.value.copy(
                            busy = false,
                            session = repository.session.value,
                            error = "ارتباط با سرور موقتاً برقرار نشد. ورود شما حفظ شده است؛ دوباره تلاش کنید.",
                        )
                    }
                }
            }
    }

    private suspend fun pollPairing(pairing: DevicePairing) {
        // Deadline in wall-clock ms; e.g. expiresIn 600 gives now + 600,000.
        val deadline = System.currentTimeMillis() + pairing.expiresIn * 1000L
        var interval = pairing.interval
        while (System.currentTimeMillis() < deadline) {
            delay(interval.coerceAtLeast(2) * 1000L)
            try {
                // While pending, the server's retryAfterSeconds becomes the next interval.
                when (val poll = repository.pollPairing(pairing.deviceCode)) {
                    is PairingPoll.Pending -> interval = poll.retryAfterSeconds
                    is PairingPoll.Authorized -> {
                        mutableState.value = mutableState.value.copy(busy = false, session = poll.session, pairing = null)
                        loadLanding()
                        // Returning here skips the expiry message below.
                        return
                    }
                }
            } catch (error: ApiException) {
                // An error code containing "expired" ends the loop early. Other API errors are
                // ignored, and polling continues at the current interval.
                if (error.code.contains("expired")) break
            } catch (_: Exception) {
                // Back off briefly before the next regular poll.
                delay(3_000)
            }
        }
        // Reached when the deadline passes or the code expires. The user must then request a new
        // code.
        mutableState.value = mutableState.value.copy(pairing = null, error = "زمان کد اتصال تمام شد؛ کد تازه بگیرید.")
    }

    private suspend fun loadLanding() {
        // The pending launcher fields are read only after the landing data arrives, so a request
        // queued during this load is still picked up.
        mutableState.value = mutableState.value.copy(busy = true, error = null)
        runCatching { repository.loadLanding() }.onSuccess { loaded ->
            val (rows, tabs, watching) = loaded
            val launcherPostId = pendingLauncherPostId
            val launcherResume = pendingLauncherResume
            val currentPage = mutableState.value.page
            mutableState.value = mutableState.value.copy(
                starting = false,
                busy = false,
                homeRows = rows,
                tabs = tabs,
                featured = watching,
                continueItems = watching,
                session = repository.session.value,
                page = if (currentPage == MainPage.DETAIL || launcherPostId != null) currentPage else MainPage.HOME,
            )
            loadLandingExtras(loaded)
            // Open the post requested from the launcher once the landing data is in.
            launcherPostId?.let { postId ->
                pendingLauncherPostId = null
                pendingLauncherResume = false
                // Starts the resume or detail load in its own coroutine after the landing state is
                // written.
                if (launcherResume) continueWatching(postId) else openDetail(postId)
            }
        }.onFailure(::showError)
    }

    /**
     * Launches independent tasks. A failed notification fetch is ignored and leaves the previous
     * list, and ensureGenres skips work when the catalog is already loaded.
     */
    private fun loadLandingExtras(landing: Triple<List<HomeRow>, List<TvTab>, List<ContentCard>>) {
        viewModelScope.launch {
            syncLauncherChannels(landing)
        }
        viewModelScope.launch {
            runCatching { repository.notifications() }.onSuccess { notifications ->
                mutableState.value = mutableState.value.copy(
                    notifications = notifications,
                    unreadNotifications = notifications.count { !it.read },
                )
            }
        }
        ensureGenres()
    }

    fun openGenre(type: String, genre: FilterOption) {
        // Builds a browse key from the type and the option value. For example, type "movie" with
        // value "drama" gives "genre-movie-drama", and the other tab fields are empty or zero.
        openTab(TvTab("genre-$type-${genre.value}", genre.label, 0L, "", ""))
    }

    /**
     * Clears both starting and busy, so any failed load ends the loading indicators. A throwable
     * with no message gets a fixed fallback text.
     */
    private fun showError(error: Throwable) {
        mutableState.value = mutableState.value.copy(
            starting = false,
            busy = false,
            error = error.message ?: "خطای ناشناخته",
        )
    }

    /**
     * Returns a MainViewModel for whatever class is requested. The unchecked cast relies on the
     * caller asking for this type.
     */
    class Factory(
        private val repository: EhsanRepository,
        private val launcherChannels: LauncherChannelManager,
        private val playbackPreferences: SharedPreferences,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MainViewModel(repository, launcherChannels, playbackPreferences) as T
        }
    }
}
