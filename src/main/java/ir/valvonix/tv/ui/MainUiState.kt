/*
 * Holds, as one immutable value, everything the UI layer shows: startup and busy flags, login
 * session and device pairing, home rows and card lists, the current page, browse, search and
 * detail content, the resume selection, error and message text, and the advanced search and genre
 * data.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ActiveSession
import ir.valvonix.tv.data.AdvancedSearchFilters
import ir.valvonix.tv.data.AdvancedSearchOptions
import ir.valvonix.tv.data.AppConfig
import ir.valvonix.tv.data.AuthSession
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.CaptchaChallenge
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.DevicePairing
import ir.valvonix.tv.data.GenreCatalog
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.TvTab
import ir.valvonix.tv.data.UserNotification
import ir.valvonix.tv.data.WatchProgress

/**
 * Every property has a default, so MainUiState() is the state before anything loads: starting
 * true, busy false, page MainPage.HOME, nullable fields null and lists empty. Being a data class,
 * it gets copy() and value equality, so changing one field means building a new instance.
 * unreadNotifications is stored separately and is not computed from notifications.
 */
data class MainUiState(
    val starting: Boolean = true,
    val busy: Boolean = false,
    val session: AuthSession? = null,
    val config: AppConfig? = null,
    val pairing: DevicePairing? = null,
    val loginWithPassword: Boolean = false,
    val homeRows: List<HomeRow> = emptyList(),
    val featured: List<ContentCard> = emptyList(),
    val continueItems: List<ContentCard> = emptyList(),
    val watchlistItems: List<ContentCard> = emptyList(),
    val unreadNotifications: Int = 0,
    val notifications: List<UserNotification> = emptyList(),
    val tabs: List<TvTab> = emptyList(),
    val page: MainPage = MainPage.HOME,
    val browse: BrowsePage? = null,
    val search: BrowsePage? = null,
    val detail: ContentDetail? = null,
    val progress: List<WatchProgress> = emptyList(),
    val resumeSelection: PlaybackSelection? = null,
    val error: String? = null,
    val message: String? = null,
    val serverDomain: String = "",
    val activeSessions: List<ActiveSession> = emptyList(),
    val advancedFilters: AdvancedSearchFilters = AdvancedSearchFilters(),
    val advancedOptions: AdvancedSearchOptions = AdvancedSearchOptions(),
    val genreCatalog: GenreCatalog = GenreCatalog(),
    val captcha: CaptchaChallenge? = null,
)
