/*
 * Wraps the server's JSON HTTP API for the app: each public suspend method builds a path, an
 * optional JSON body and an optional token, then maps the returned JSONObject into model types.
 * All calls go through request, which walks servers.candidates() on the IO dispatcher and hands
 * each attempt to requestAt for one HttpURLConnection round trip. ServerStore is the shared state:
 * config merges newly advertised domains into it, request reports the base that answered, and
 * selectServer and currentSite read or change its choice. The device identity fields are fixed at
 * construction and sent with launch, pairing and login calls.
 */
package ir.valvonix.tv.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiClient(
    private val servers: ServerStore,
    context: Context,
) {
    /**
     * Uses the platform ANDROID_ID when it is present and not blank; otherwise a random UUID is
     * generated, so each new ApiClient instance then reports a different id.
     */
    private val installId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
    /**
     * Blank build fields are dropped before joining, so a device with only a model reports just
     * the model; if both are blank the name is "Android TV".
     */
    private val deviceName = listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "Android TV" }

    fun currentSite(): String = servers.activeSite()
    fun selectServer(value: String): Boolean = servers.select(value)

    suspend fun config(): AppConfig {
        // Non-blank api_domains entries are merged into the server store before the config itself
        // is parsed, so later requests can already try them. For ["", "x"] only ["x"] is merged,
        // and a missing array skips the merge entirely.
        val json = request("config")
        json.optJSONArray("api_domains")
            ?.let { array -> (0 until array.length()).map(array::optString).filter(String::isNotBlank) }
            ?.let(servers::merge)
        return json.toAppConfig()
    }

    suspend fun reportLaunch(token: String? = null) {
        request(
            "telemetry/launch",
            method = "POST",
            body = JSONObject()
                .put("install_id", installId)
                .put("platform", MOBILE_PLATFORM)
                .put("app_version", "1.0.5")
                .put("device_name", deviceName),
            token = token,
        )
    }

    suspend fun startPairing(): DevicePairing {
        val payload = JSONObject()
            .put("device_name", deviceName)
            .put("platform", MOBILE_PLATFORM)
        return request("auth/device/start", method = "POST", body = payload).toDevicePairing()
    }

    /**
     * Polls a device code from startPairing. Status 202 is accepted as well as 200, so a pending
     * answer does not raise an ApiException.
     */
    suspend fun pollPairing(deviceCode: String): PairingPoll {
        val response = request(
            "auth/device/poll",
            method = "POST",
            body = JSONObject().put("device_code", deviceCode),
            acceptedStatuses = setOf(200, 202),
        )
        // Only the exact status "authorization_pending" counts as pending, with a 5 second retry
        // when retry_after is absent; any other accepted body is parsed as a finished session.
        if (response.optString("status") == "authorization_pending") {
            return PairingPoll.Pending(response.optInt("retry_after", 5))
        }
        return PairingPoll.Authorized(response.toAuthSession())
    }

    suspend fun captcha(): CaptchaChallenge {
        val response = request("auth/captcha")
        return CaptchaChallenge(
            captchaId = response.optString("captcha_id"),
            imageBase64 = response.optString("image_base64"),
        )
    }

    suspend fun passwordLogin(
        username: String,
        password: String,
        captchaId: String,
        captchaCode: String,
    ): AuthSession {
        val payload = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("captcha_id", captchaId)
            .put("captcha_code", captchaCode)
            .put("device_name", deviceName)
        return request("auth/password", method = "POST", body = payload).toAuthSession()
    }

    /**
     * Returns the new access token paired with its expiry string; either is empty when the field
     * is missing.
     */
    suspend fun refresh(token: String): Pair<String, String> {
        val response = request("auth/refresh", method = "POST", token = token)
        return response.optString("access_token") to response.optString("expires_at")
    }

    suspend fun logout(token: String) {
        request("auth/logout", method = "POST", token = token)
    }

    suspend fun me(token: String): Pair<TvUser, Int> {
        val response = request("me", token = token)
        // A missing user object yields a placeholder inactive user with id 0, and a missing
        // session_limit yields -1.
        val user = response.optJSONObject("user")?.toUser()
            ?: TvUser(0, "", "inactive", false)
        return user to response.optInt("session_limit", -1)
    }

    suspend fun sessions(token: String): List<ActiveSession> {
        val response = request("sessions", token = token)
        val array = response.optJSONArray("sessions") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // list.
                val item = array.optJSONObject(index) ?: continue
                add(
                    ActiveSession(
                        sessionId = item.optString("session_id"),
                        current = item.optBoolean("current"),
                        device = item.optString("device"),
                        ip = item.optString("ip"),
                        loginAt = item.optString("login_at"),
                    ),
                )
            }
        }
    }

    suspend fun deleteSession(token: String, sessionId: String) {
        // The session id is encoded as a path segment, so characters such as a slash cannot change
        // the route.
        request("sessions/${encodePath(sessionId)}", method = "DELETE", token = token)
    }

    suspend fun home(token: String): List<HomeRow> {
        val response = request("home", token = token)
        return response.toHomeRows()
    }

    suspend fun tabs(token: String): List<TvTab> = request("tabs", token = token).toTabs()

    suspend fun continueWatching(token: String): List<ContentCard> {
        val response = request("progress/continue?limit=24&platform=$MOBILE_PLATFORM", token = token)
        val array = response.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.toContentCard()?.let(::add)
            }
        }
    }

    suspend fun browse(
        token: String,
        key: String,
        page: Int = 1,
        filters: BrowseFilters = BrowseFilters(),
    ): BrowsePage {
        // Genre and year are form-encoded, e.g. genre "sci fi" becomes "sci+fi", while minImdb and
        // sort are inserted as they are. Page size is fixed at 20.
        val encodedFilters =
            "genre=${URLEncoder.encode(filters.genre, UTF_8.name())}" +
                "&year=${URLEncoder.encode(filters.year, UTF_8.name())}" +
                "&min_imdb=${filters.minImdb}&sort=${filters.sort}"
        val response = request(
            "browse/${encodePath(key)}?page=$page&per_page=20&$encodedFilters",
            token = token,
        )
        return response.toBrowsePage()
    }

    suspend fun genres(token: String): GenreCatalog {
        val response = request("genres", token = token)
        // Reads one named array of value/label objects; a missing array gives an empty list, so
        // either catalog side can be empty on its own.
        fun rows(name: String): List<FilterOption> {
            val array = response.optJSONArray(name) ?: return emptyList()
            return buildList {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { item ->
                        add(
                            FilterOption(
                                value = item.optString("value"),
                                label = item.optString("label"),
                            ),
                        )
                    }
                }
            }
        }
        return GenreCatalog(rows("film"), rows("series"))
    }

    suspend fun search(token: String, query: String, page: Int = 1): BrowsePage {
        val encoded = URLEncoder.encode(query, UTF_8.name())
        val response = request("search?q=$encoded&page=$page", token = token)
        val array = response.optJSONArray("items")
        // The title shows the raw query, not the encoded one. Page and pages default to 1 when the
        // response omits them.
        return BrowsePage(
            key = "search",
            title = "نتایج جست‌وجوی «$query»",
            items = buildList {
                if (array != null) {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toContentCard()?.let(::add)
                    }
                }
            },
            page = response.optInt("page", 1),
            pages = response.optInt("pages", 1),
        )
    }

    suspend fun advancedSearchOptions(token: String): AdvancedSearchOptions {
        return request("advanced-search/options", token = token).toAdvancedSearchOptions()
    }

    suspend fun advancedSearch(
        token: String,
        filters: AdvancedSearchFilters,
        page: Int = 1,
    ): BrowsePage {
        // Each key/value pair is form-encoded after blank values are dropped, so unset filters
        // never appear in the query. For genres ["a","b"] the joined "a,b" is sent as
        // "genres=a%2Cb". Page and per_page are never blank and are always present.
        fun encoded(value: String): String = URLEncoder.encode(value, UTF_8.name())
        val query = listOf(
            "q" to filters.query,
            "type" to filters.type,
            "genres" to filters.genres.joinToString(","),
            "countries" to filters.countries.joinToString(","),
            "from_year" to filters.fromYear,
            "to_year" to filters.toYear,
            "version" to filters.version,
            "min_imdb" to filters.minImdb,
            "status" to filters.status,
            "sort" to filters.sort,
            "page" to page.toString(),
            "per_page" to "20",
        ).filter { it.second.isNotBlank() }.joinToString("&") { (key, value) ->
            "${encoded(key)}=${encoded(value)}"
        }
        val response = request("advanced-search?$query", token = token)
        val array = response.optJSONArray("items")
        return BrowsePage(
            key = "advanced-search",
            title = response.optString("title", "نتایج جست‌وجوی پیشرفته"),
            items = buildList {
                if (array != null) {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toContentCard()?.let(::add)
                    }
                }
            },
            page = response.optInt("page", 1),
            pages = response.optInt("pages", 1),
        )
    }

    suspend fun details(token: String, postId: Long): ContentDetail {
        return request("content/$postId", token = token).toContentDetail()
    }

    suspend fun setWatchlist(token: String, postId: Long, add: Boolean) {
        // The same path serves both directions: POST adds the post to the watchlist and DELETE
        // removes it.
        request(
            "panel/watchlist/$postId",
            method = if (add) "POST" else "DELETE",
            token = token,
        )
    }

    suspend fun watchlist(token: String): List<ContentCard> {
        val array = request("panel/watchlist", token = token).optJSONArray("items")
        return buildList {
            if (array != null) {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.toContentCard()?.let(::add)
                }
            }
        }
    }

    suspend fun notifications(token: String): List<UserNotification> {
        val array = request("panel/notifications", token = token).optJSONArray("items")
        return buildList {
            if (array != null) {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { item ->
                        add(
                            UserNotification(
                                id = item.optString("id"),
                                title = item.optString("title"),
                                text = item.optString("text"),
                                createdAt = item.optString("created_at"),
                                read = item.optBoolean("read"),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * With no id given, the default "all" is sent as the id.
     */
    suspend fun readNotification(token: String, id: String = "all") {
        request("panel/notifications/read", method = "POST", body = JSONObject().put("id", id), token = token)
    }

    suspend fun deleteNotification(token: String, id: String) {
        request("panel/notifications/${encodePath(id)}", method = "DELETE", token = token)
    }

    suspend fun progress(token: String, postId: Long): List<WatchProgress> {
        // Reading and deleting progress use the same query and differ only in HTTP method.
        return request("progress?post_id=$postId&platform=$MOBILE_PLATFORM", token = token).toProgressItems()
    }

    suspend fun deleteProgress(token: String, postId: Long) {
        request("progress?post_id=$postId&platform=$MOBILE_PLATFORM", method = "DELETE", token = token)
    }

    suspend fun saveProgress(
        token: String,
        selection: PlaybackSelection,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean,
        resetProgress: Boolean,
    ) {
        // Negative positions or durations are clamped to 0 before sending, e.g. -500 becomes 0.
        val payload = JSONObject()
            .put("post_id", selection.postId)
            .put("platform", MOBILE_PLATFORM)
            .put("item_type", selection.itemType)
            .put("season_no", selection.seasonNo)
            .put("episode_no", selection.episodeNo)
            .put("episode_key", selection.episodeKey)
            .put("version_no", selection.versionNo)
            .put("completed", completed)
            .put("reset_progress", resetProgress)
            .put("position_ms", positionMs.coerceAtLeast(0))
            .put("duration_ms", durationMs.coerceAtLeast(0))
        request("progress", method = "POST", body = payload, token = token)
    }

    /**
     * Runs the blocking network work on Dispatchers.IO. The first success returns at once, so
     * later candidates are never tried. By default only 200 and 201 count as success.
     */
    private suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
        acceptedStatuses: Set<Int> = setOf(200, 201),
    ): JSONObject = withContext(Dispatchers.IO) {
        var lastError: Throwable? = null
        // Try each server in turn; other client errors are final, while I/O errors,
        // 404s and token rejections fall through to the next server.
        for (base in servers.candidates()) {
            try {
                val result = requestAt(base, path, method, body, token, acceptedStatuses)
                // Only the base that answered is reported as healthy; failed bases are not
                // reported here.
                servers.markHealthy(base)
                return@withContext result
            } catch (error: ApiException) {
                // Worked cases: 400 is thrown at once; 401 or 403 with a token moves on to the
                // next server, but without a token it is thrown; 404 always moves on; 5xx also
                // moves on because it is outside 400..499.
                val isTokenFailure = token != null && error.statusCode in setOf(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND)
                val isConfigFailure = error.statusCode == 404
                if (error.statusCode in 400..499 && !isTokenFailure && !isConfigFailure) throw error
                lastError = error
            } catch (error: IOException) {
                lastError = error
            }
        }
        // After every candidate fails, the last recorded error is rethrown; the fixed IOException
        // is used only when there were no candidates at all.
        throw lastError ?: IOException("هیچ‌کدام از دامنه‌های سرور در دسترس نیست.")
    }

    /**
     * Performs one HTTP exchange against one base URL and either returns the parsed body or throws
     * ApiException for a status outside acceptedStatuses. The base must end where path can be
     * appended directly, since the URL is plain concatenation.
     */
    private fun requestAt(
        base: String,
        path: String,
        method: String,
        body: JSONObject?,
        token: String?,
        acceptedStatuses: Set<Int>,
    ): JSONObject {
        val url = URI.create("$base$path").toURL()
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connecting may take up to 15 seconds and each read up to 25 seconds; a timeout
            // surfaces as an IOException, so request tries the next server.
            connectTimeout = 15_000
            readTimeout = 25_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty(
                "User-Agent",
                "ValvoNixMobile/1.0.5 (Android Mobile; $deviceName)",
            )
            // The token travels in a custom header, not in Authorization.
            if (token != null) setRequestProperty("X-EF-TV-Token", token)
            // doOutput must be set before the connection is opened for the body to be written.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // The body is written and closed before responseCode is read, because reading the
                // status sends the request.
                OutputStreamWriter(connection.outputStream, UTF_8).buffered().use { writer -> writer.write(body.toString()) }
            }
            val statusCode = connection.responseCode
            // Non-2xx responses are read from errorStream so the server's error JSON is still
            // available. A null stream falls back to empty text.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(UTF_8)?.use { reader -> reader.readText() }.orEmpty()
            // Empty or non-JSON text becomes an empty JSONObject instead of an error. For example,
            // a 204 with no body under the default statuses ends as ApiException with code
            // "http_204" and the fixed message.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (statusCode !in acceptedStatuses) {
                throw ApiException(
                    statusCode = statusCode,
                    code = json.optString("code", "http_$statusCode"),
                    messageText = json.optString("message", "ارتباط با سرور انجام نشد."),
                )
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Encodes a value for use as a single path segment. URLEncoder writes spaces as "+", which are
     * turned into %20, so "a b" becomes "a%20b". A literal "+" in the input is already "%2B"
     * before the replace and is not affected.
     */
    private fun encodePath(value: String): String {
        return URLEncoder.encode(value, UTF_8.name()).replace("+", "%20")
    }

    private companion object {
        /**
         * Platform tag sent as a query parameter or body field on launch, pairing and progress
         * calls.
         */
        const val MOBILE_PLATFORM = "android_mobile"
    }
}
