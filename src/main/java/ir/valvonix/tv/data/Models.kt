/*
 * Defines the value types the TV client works with and the org.json extension functions that build
 * them from server responses. Every field is read with an opt getter, so a missing key gives an
 * empty string, zero, false or the fallback named in the call, never an exception. Missing arrays,
 * and entries that are not objects or are blank strings, are dropped by the private strings and
 * objects helpers at the end. Parsers nest: toContentDetail calls toContentCard, then builds
 * seasons from episodes, episodes from variants and variants from qualities. matchesEpisode
 * compares saved progress against a season and episode picked in the UI.
 */
package ir.valvonix.tv.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Built by toAppConfig, which fills the numeric and boolean fields with fallbacks when the server
 * omits them.
 */
data class AppConfig(
    val apiVersion: String,
    val pairingUrl: String,
    val homePageLimit: Int,
    val offlineDownloadsEnabled: Boolean,
    val offlineEntitlementRefreshHours: Int,
    val apiDomains: List<String>,
    val addressFinderUrl: String,
)

/**
 * Parsed by toUser, which sets subscriptionRemainingDays to -1, not this 0 default, when the key
 * is missing or JSON null.
 */
data class TvUser(
    val id: Long,
    val displayName: String,
    val membership: String,
    val canPlay: Boolean,
    val username: String? = null,
    val subscriptionRemainingDays: Int = 0,
    val subscriptionExpiresAt: String? = null,
    val sessionCount: Int = 0,
)

/**
 * sessionLimit is -1 both by default here and when toAuthSession finds no session_limit key.
 */
data class AuthSession(
    val token: String,
    val expiresAt: String,
    val user: TvUser,
    val sessionLimit: Int = -1,
    val loginMethod: String = "device",
)

/**
 * toDevicePairing supplies 600 for expiresIn and 5 for interval when the response leaves them out.
 */
data class DevicePairing(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val verificationUrlComplete: String,
    val expiresIn: Int,
    val interval: Int,
)

/**
 * A blank episodeKey makes matchesEpisode fall back to comparing episodeNo.
 */
data class WatchProgress(
    val postId: Long,
    val itemType: String,
    val seasonNo: Int,
    val episodeNo: Int,
    val versionNo: Int,
    val positionMs: Long,
    val durationMs: Long,
    val percent: Float,
    val completed: Boolean,
    val episodeKey: String = "",
)

/**
 * The defaults repeat the fallbacks toMediaQuality passes, so a parsed quality with no mime_type
 * still reads video/mp4.
 */
data class MediaQuality(
    val label: String,
    val quality: String,
    val note: String,
    val url: String,
    val mimeType: String = "video/mp4",
    val extension: String = "mp4",
    val downloadable: Boolean = true,
)

/**
 * key may be blank; matchesEpisode only compares it when the progress record's key is also
 * non-blank.
 */
data class Episode(
    val number: Int,
    val title: String,
    val description: String,
    val variants: List<MediaVariant>,
    val requiresVariantChoice: Boolean,
    val key: String,
    val order: Int,
)

data class Season(
    val number: Int,
    val title: String,
    val episodes: List<Episode>,
)

/**
 * playback is null when the response has no playback object, and meta is an empty ContentMeta when
 * it has no meta object.
 */
data class ContentDetail(
    val card: ContentCard,
    val description: String,
    val sourceUrl: String,
    val canPlay: Boolean,
    val lockedReason: String?,
    val playback: PlaybackPayload?,
    val inWatchlist: Boolean,
    val meta: ContentMeta = ContentMeta(),
)

/**
 * variants comes from the server's versions array, not from a key named variants.
 */
data class PlaybackPayload(
    val type: String,
    val offlineDownloads: Boolean,
    val variants: List<MediaVariant>,
    val seasons: List<Season>,
)

/**
 * When parsed, the string fields hold an empty string for missing keys because toContentDetail
 * reads them with optString, so null appears only in this default instance.
 */
data class ContentMeta(
    val status: String? = null,
    val ageRating: String? = null,
    val genres: List<String> = emptyList(),
    val countries: List<String> = emptyList(),
    val duration: String? = null,
    val language: String? = null,
    val director: String? = null,
    val actors: List<String> = emptyList(),
    val collectionTitle: String? = null,
    val collectionUrl: String? = null,
    val collectionId: Long = 0L,
)

data class HomeRow(
    val key: String,
    val title: String,
    val source: String,
    val items: List<ContentCard>,
)

/**
 * toTabs fills label from the title key and backdrop from the background key.
 */
data class TvTab(
    val key: String,
    val label: String,
    val termId: Long,
    val slug: String,
    val backdrop: String,
)

data class FilterOption(val value: String, val label: String)

data class AdvancedSearchOptions(
    val genres: List<FilterOption> = emptyList(),
    val countries: List<FilterOption> = emptyList(),
    val years: List<FilterOption> = emptyList(),
)

data class GenreCatalog(
    val film: List<FilterOption> = emptyList(),
    val series: List<FilterOption> = emptyList(),
)

data class BrowseFilters(
    val genre: String = "",
    val year: String = "",
    val minImdb: Float = 0f,
    val sort: String = "",
)

data class AdvancedSearchFilters(
    val query: String = "",
    val type: String = "",
    val genres: List<String> = emptyList(),
    val countries: List<String> = emptyList(),
    val fromYear: String = "",
    val toYear: String = "",
    val version: String = "",
    val minImdb: String = "",
    val status: String = "",
    val sort: String = "",
)

data class CaptchaChallenge(val captchaId: String, val imageBase64: String)

data class ActiveSession(
    val sessionId: String,
    val current: Boolean,
    val device: String,
    val ip: String,
    val loginAt: String,
)

/**
 * A poll either tells the caller to wait retryAfterSeconds before asking again, or carries the
 * finished session.
 */
sealed class PairingPoll {
    data class Pending(val retryAfterSeconds: Int) : PairingPoll()
    data class Authorized(val session: AuthSession) : PairingPoll()
}

/**
 * A refused request: the HTTP status, the server's code and the message shown to the user.
 */
class ApiException(
    val statusCode: Int,
    val code: String,
    messageText: String,
) : Exception(messageText)

/**
 * page and pages are 1 when the response omits them.
 */
data class BrowsePage(
    val key: String,
    val title: String,
    val items: List<ContentCard>,
    val page: Int,
    val pages: Int,
    val genres: List<FilterOption> = emptyList(),
    val years: List<FilterOption> = emptyList(),
)

// Episodes are matched by key when both sides have one, otherwise by episode number.
fun WatchProgress.matchesEpisode(season: Season?, episode: Episode?, variantNumber: Int? = null): Boolean {
    /**
     * A null season counts as season 0. Progress saved with seasonNo 0 therefore passes this check
     * when no season is given.
     */
    if (seasonNo != (season?.number ?: 0)) return false
    /**
     * Keys win only when both are non-blank. Progress with a blank key and episodeNo 3 matches any
     * episode numbered 3, whatever that episode's key.
     */
    val sameEpisode = if (episodeKey.isNotBlank() && !episode?.key.isNullOrBlank()) {
        episodeKey == episode?.key
    } else {
        episodeNo == (episode?.number ?: 0)
    }
    /**
     * A null variantNumber skips the version check, so progress from any version matches.
     */
    return sameEpisode && (variantNumber == null || versionNo == variantNumber)
}

/**
 * username is an empty string, not null, when absent, because optString never returns null.
 */
fun JSONObject.toUser(): TvUser = TvUser(
    id = optLong("id"),
    displayName = optString("display_name"),
    username = optString("username"),
    membership = optString("membership"),
    canPlay = optBoolean("can_play"),
    subscriptionRemainingDays = if (isNull("subscription_remaining_days")) -1 else optInt("subscription_remaining_days", -1),
    subscriptionExpiresAt = if (isNull("subscription_expires_at")) null else optString("subscription_expires_at"),
    sessionCount = optInt("session_count"),
)

fun JSONObject.toAuthSession(): AuthSession {
    // Without a user object, a placeholder user with id 0, inactive membership and no playback
    // rights is used, so the session's user is never null.
    val user = optJSONObject("user")?.toUser() ?: TvUser(
        id = 0L,
        displayName = "",
        membership = "inactive",
        canPlay = false,
    )

    return AuthSession(
        token = optString("access_token"),
        expiresAt = optString("expires_at"),
        user = user,
        sessionLimit = optInt("session_limit", -1),
        loginMethod = optString("login_method", "device"),
    )
}

/**
 * expiresIn falls back to 600 and interval to 5 when the keys are missing.
 */
fun JSONObject.toDevicePairing(): DevicePairing = DevicePairing(
    deviceCode = optString("device_code"),
    userCode = optString("user_code"),
    verificationUrl = optString("verification_url"),
    verificationUrlComplete = optString("verification_url_complete"),
    expiresIn = optInt("expires_in", 600),
    interval = optInt("interval", 5),
)

/**
 * Also called by toContentDetail on the detail object itself, so detail responses supply the card
 * fields at their top level.
 */
fun JSONObject.toContentCard(): ContentCard = ContentCard(
    id = optLong("id"),
    title = optString("title"),
    type = optString("type"),
    poster = optString("poster"),
    backdrop = optString("backdrop"),
    excerpt = optString("excerpt"),
    year = optString("year"),
    imdb = optString("imdb"),
    isPrivate = optBoolean("is_private"),
    canPlay = optBoolean("can_play"),
    dubbed = optBoolean("dubbed"),
    subtitled = optBoolean("subtitled"),
    updateText = optString("update_text"),
    progress = optJSONObject("progress")?.toWatchProgress(),
    genres = optJSONArray("genres").strings(),
)

fun JSONObject.toWatchProgress(): WatchProgress = WatchProgress(
    postId = optLong("post_id"),
    itemType = optString("item_type"),
    seasonNo = optInt("season_no"),
    episodeNo = optInt("episode_no"),
    versionNo = optInt("version_no"),
    positionMs = optLong("position_ms"),
    durationMs = optLong("duration_ms"),
    percent = optDouble("percent", 0.0).toFloat(),
    completed = optBoolean("completed"),
    episodeKey = optString("episode_key"),
)

fun JSONObject.toMediaQuality(): MediaQuality = MediaQuality(
    label = optString("label"),
    quality = optString("quality"),
    note = optString("note"),
    url = optString("url"),
    mimeType = optString("mime_type", "video/mp4"),
    extension = optString("file_extension", "mp4"),
    downloadable = optBoolean("downloadable", true),
)

fun JSONObject.toMediaVariant(): MediaVariant = MediaVariant(
    number = optInt("number"),
    key = optString("key"),
    title = optString("title"),
    kind = optString("kind"),
    labels = optJSONArray("labels").strings(),
    badges = optJSONArray("badges").strings(),
    inferred = optBoolean("inferred"),
    audioLanguage = optString("audio_language"),
    subtitleMode = optString("subtitle_mode"),
    subtitleUrl = optString("subtitle"),
    subtitleType = optNullableString("subtitle_type"),
    qualities = optJSONArray("qualities").objects { it.toMediaQuality() },
    available = optBoolean("available"),
    downloadable = optBoolean("downloadable"),
    castSubtitleUrl = optString("cast_subtitle_url"),
)

fun JSONObject.toEpisode(): Episode = Episode(
    number = optInt("number"),
    title = optString("title"),
    description = optString("description"),
    variants = optJSONArray("variants").objects { it.toMediaVariant() },
    requiresVariantChoice = optBoolean("requires_variant_choice"),
    key = optString("key"),
    order = optInt("order"),
)

fun JSONObject.toSeason(): Season = Season(
    number = optInt("number"),
    title = optString("title"),
    episodes = optJSONArray("episodes").objects { it.toEpisode() },
)

/**
 * Nested parsing runs card, then playback seasons, then episodes, then variants, then qualities.
 */
fun JSONObject.toContentDetail(): ContentDetail = ContentDetail(
    card = toContentCard(),
    description = optString("description"),
    sourceUrl = optString("content_url"),
    canPlay = optBoolean("can_play"),
    lockedReason = optNullableString("locked_reason"),
    playback = optJSONObject("playback")?.let { playback ->
        PlaybackPayload(
            type = playback.optString("type", optString("type")),
            offlineDownloads = playback.optBoolean("offline_downloads"),
            variants = playback.optJSONArray("versions").objects { it.toMediaVariant() },
            seasons = playback.optJSONArray("seasons").objects { it.toSeason() },
        )
    },
    inWatchlist = optBoolean("in_watchlist"),
    meta = optJSONObject("meta")?.let { m ->
        ContentMeta(
            status = m.optString("status"),
            ageRating = m.optString("age_rating"),
            genres = m.optJSONArray("genres").strings(),
            countries = m.optJSONArray("countries").strings(),
            duration = m.optString("duration"),
            language = m.optString("language"),
            director = m.optString("director"),
            actors = m.optJSONArray("actors").strings(),
            collectionTitle = m.optString("collection"),
            collectionUrl = m.optString("collection_url"),
            collectionId = m.optLong("collection_id"),
        )
    } ?: ContentMeta(),
)

/**
 * A missing rows array gives an empty list, entries that are not objects are skipped, and a row
 * without items gets an empty item list.
 */
fun JSONObject.toHomeRows(): List<HomeRow> {
    val rows = optJSONArray("rows") ?: return emptyList()
    return buildList {
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            add(
                HomeRow(
                    key = row.optString("key"),
                    title = row.optString("title"),
                    source = row.optString("source"),
                    items = row.optJSONArray("items").objects { it.toContentCard() },
                ),
            )
        }
    }
}

fun JSONObject.toTabs(): List<TvTab> {
    val tabs: JSONArray = optJSONArray("tabs") ?: return emptyList()
    return buildList {
        for (index in 0 until tabs.length()) {
            val tab = tabs.optJSONObject(index) ?: continue
            add(
                TvTab(
                    key = tab.optString("key"),
                    label = tab.optString("title"),
                    termId = tab.optLong("term_id"),
                    slug = tab.optString("slug"),
                    backdrop = tab.optString("background"),
                ),
            )
        }
    }
}

/**
 * A missing filters object yields empty genre and year lists, because objects accepts a null
 * array.
 */
fun JSONObject.toBrowsePage(): BrowsePage = BrowsePage(
    key = optString("key"),
    title = optString("title"),
    items = optJSONArray("items").objects { it.toContentCard() },
    page = optInt("page", 1),
    pages = optInt("pages", 1),
    genres = optJSONObject("filters")?.optJSONArray("genres").objects {
        // Unlike the advanced search lists, entries with a blank value or label are kept here.
        FilterOption(value = it.optString("value"), label = it.optString("label"))
    },
    years = optJSONObject("filters")?.optJSONArray("years").objects {
        FilterOption(value = it.optString("value"), label = it.optString("label"))
    },
)

/**
 * Keeps only entries whose value and label are both non-blank, so a genre with an empty label
 * never reaches the UI.
 */
private fun org.json.JSONObject.toAdvancedSearchOptionList(name: String): List<FilterOption> {
    val array = optJSONArray(name)
    return buildList {
        // Returning from buildList early gives an empty list when the array is missing.
        if (array == null) return@buildList
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val value = item.optString("value")
            val label = item.optString("label")
            if (value.isNotBlank() && label.isNotBlank()) add(FilterOption(value, label))
        }
    }
}

fun JSONObject.toAdvancedSearchOptions(): AdvancedSearchOptions = AdvancedSearchOptions(
    genres = toAdvancedSearchOptionList("genres"),
    countries = toAdvancedSearchOptionList("countries"),
    years = toAdvancedSearchOptionList("years"),
)

/**
 * Entries that are not objects are skipped, so the result can be shorter than the server's array.
 */
fun JSONObject.toProgressItems(): List<WatchProgress> {
    val items = optJSONArray("items") ?: return emptyList()
    return buildList {
        for (index in 0 until items.length()) {
            items.optJSONObject(index)?.toWatchProgress()?.let { add(it) }
        }
    }
}

/**
 * Falls back to a home limit of 24, offline downloads enabled, and an entitlement refresh every
 * 168 hours.
 */
fun JSONObject.toAppConfig(): AppConfig = AppConfig(
    apiVersion = optString("api_version"),
    pairingUrl = optString("pairing_url"),
    homePageLimit = optInt("home_limit", 24),
    offlineDownloadsEnabled = optBoolean("offline_downloads_enabled", true),
    offlineEntitlementRefreshHours = optInt("offline_entitlement_refresh_hours", 168),
    apiDomains = optJSONArray("api_domains").strings(),
    addressFinderUrl = optString("address_finder_url"),
)

/**
 * Returns null for a missing key, a JSON null or a blank string, so callers only ever see null or
 * non-blank text.
 */
private fun JSONObject.optNullableString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name).ifBlank { null }
}

/**
 * A null array gives an empty list, and blank entries are dropped: ["Drama", "", "Comedy"] yields
 * ["Drama", "Comedy"].
 */
private fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optString(index).ifBlank { null }?.let { add(it) }
        }
    }
}

/**
 * Entries that are not objects are skipped rather than mapped, so the result keeps the server's
 * order but may have fewer items. Being inline lets each caller's lambda run in place for every
 * entry.
 */
private inline fun <T> JSONArray?.objects(block: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { add(block(it)) }
        }
    }
}
