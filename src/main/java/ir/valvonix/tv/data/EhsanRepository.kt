/*
 * Wraps an ApiClient with a SessionStore so that callers never pass a token: most calls read the
 * stored session's token through requireSession, which throws an ApiException with code 401 when
 * nobody is signed in. Pairing, password login and validateSession write sessions back to the
 * store, and logout clears the store even when the server call fails. loadLanding fetches home
 * rows, tabs and continue watching in parallel, then builds rows for tabs whose home row is
 * missing or empty. canUseOffline decides from the stored session and the last entitlement check
 * time, with no network call.
 */
package ir.valvonix.tv.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull

class EhsanRepository(
    internal val api: ApiClient,
    private val sessions: SessionStore,
) {
    val session = sessions.session
    fun currentSite() = api.currentSite()
    fun selectServer(value: String) = api.selectServer(value)
    suspend fun config() = api.config()
    suspend fun reportLaunch() {
        api.reportLaunch(sessions.session.value?.token)
    }
    suspend fun startPairing() = api.startPairing()
    /**
     * Only an Authorized poll result is saved; any other result is returned unchanged.
     */
    suspend fun pollPairing(deviceCode: String) = api.pollPairing(deviceCode).also {
        if (it is PairingPoll.Authorized) sessions.save(it.session)
    }
    suspend fun captcha() = api.captcha()
    /**
     * The username is trimmed but the password is passed exactly as entered; the returned session
     * is saved before the caller receives it.
     */
    suspend fun login(username: String, password: String, captchaId: String, captchaCode: String): AuthSession =
        api.passwordLogin(username.trim(), password, captchaId, captchaCode).also { sessions.save(it) }

    suspend fun validateSession(): TvUser {
        val current = requireSession()
        val (user, sessionLimit) = api.me(current.token)
        // Keeps the stored token and replaces only the user and session limit.
        sessions.save(current.copy(user = user, sessionLimit = sessionLimit))
        return user
    }

    suspend fun logout() {
        // With no stored session no server call is made; the finally block clears the local
        // session even when api.logout throws, and that exception still reaches the caller.
        try { sessions.session.value?.let { api.logout(it.token) } }
        finally { sessions.clear() }
    }

    fun clearLocalSession() = sessions.clear()
    suspend fun sessions() = api.sessions(requireSession().token)
    suspend fun deleteSession(sessionId: String) {
        api.deleteSession(requireSession().token, sessionId)
    }

    /**
     * Under supervisorScope one failing child does not cancel the others, but a failure in home or
     * tabs is rethrown by its await and fails the whole call.
     */
    suspend fun loadLanding(): Triple<List<HomeRow>, List<TvTab>, List<ContentCard>> = supervisorScope {
        val token = requireSession().token
        val homeDeferred = async { loadHome(api, token) }
        val tabsDeferred = async { loadTabs(api, token) }
        // Continue watching is optional: failures and timeouts fall back to an empty list.
        val watchingDeferred = async {
            // 20_000 ms is 20 seconds.
            withTimeoutOrNull(20_000) { runCatching { api.continueWatching(token) }.getOrDefault(emptyList()) }.orEmpty()
        }
        val rows = homeDeferred.await()
        val tabsResult = tabsDeferred.await()
        // When keys repeat, the first tab with that key is kept.
        val tabs = tabsResult.distinctBy(TvTab::key)
        // Rows with no items do not count, so their tabs get a fallback: rows a (3 items) and b (0
        // items) with tabs a, b, c trigger browse requests for b and c only.
        val existing = rows.filter { it.items.isNotEmpty() }.mapTo(mutableSetOf(), HomeRow::key)
        val fallbackRows = tabs.filterNot { it.key in existing }.map { tab ->
            async { loadFallbackRows(api, token, tab) }
        }.awaitAll().filterNotNull()
        // Empty home rows are dropped and fallback rows are appended after the remaining rows, in
        // tab order.
        Triple(rows.filter { it.items.isNotEmpty() } + fallbackRows, tabs, watchingDeferred.await())
    }

    suspend fun browse(
        key: String,
        page: Int = 1,
        filters: BrowseFilters = BrowseFilters(),
    ) = api.browse(requireSession().token, key, page, filters)
    suspend fun genres() = api.genres(requireSession().token)
    suspend fun search(query: String, page: Int = 1) = api.search(requireSession().token, query, page)
    suspend fun advancedSearchOptions() = api.advancedSearchOptions(requireSession().token)
    suspend fun advancedSearch(filters: AdvancedSearchFilters, page: Int = 1) =
        api.advancedSearch(requireSession().token, filters, page)
    suspend fun details(postId: Long) = api.details(requireSession().token, postId)
    suspend fun setWatchlist(postId: Long, add: Boolean) {
        api.setWatchlist(requireSession().token, postId, add)
    }
    suspend fun watchlist() = api.watchlist(requireSession().token)
    suspend fun notifications() = api.notifications(requireSession().token)
    /**
     * The default id "all" is passed to readNotification as is.
     */
    suspend fun readNotifications(id: String = "all") {
        api.readNotification(requireSession().token, id)
    }
    suspend fun deleteNotification(id: String) {
        api.deleteNotification(requireSession().token, id)
    }
    suspend fun progress(postId: Long) = api.progress(requireSession().token, postId)
    suspend fun saveProgress(
        selection: PlaybackSelection,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean,
        resetProgress: Boolean,
    ) {
        api.saveProgress(requireSession().token, selection, positionMs, durationMs, completed, resetProgress)
    }
    suspend fun deleteProgress(postId: Long) {
        api.deleteProgress(requireSession().token, postId)
    }

    fun canUseOffline(refreshHours: Int): Boolean {
        val current = sessions.session.value ?: return false
        if (!current.user.canPlay) return false
        // Values below 1 count as one hour; for example 24 gives 86,400,000 ms.
        val maximum = refreshHours.coerceAtLeast(1).toLong() * 60L * 60L * 1000L
        // The window is inclusive, so a check exactly maximum milliseconds ago still allows
        // offline use.
        return System.currentTimeMillis() - sessions.lastEntitlementCheckMs <= maximum
    }

    /**
     * Every token-based call goes through this check before any request is made.
     */
    private fun requireSession() = sessions.session.value
        ?: throw ApiException(401, "signed_out", "ابتدا وارد حساب شوید.")
}

internal suspend fun loadHome(api: ApiClient, token: String): List<HomeRow> = api.home(token)

internal suspend fun loadTabs(api: ApiClient, token: String): List<TvTab> = api.tabs(token)

/**
 * A tab with no home row gets one from the first page of its browse listing, titled with the
 * tab's label; a failed or empty page gives no row.
 */
internal suspend fun loadFallbackRows(api: ApiClient, token: String, tab: TvTab): HomeRow? =
    runCatching { api.browse(token, tab.key) }.getOrNull()
        ?.takeIf { it.items.isNotEmpty() }
        ?.let { page -> HomeRow(tab.key, tab.label, "tabs", page.items) }
