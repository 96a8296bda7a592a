/*
 * Routes every request through handle by path. API calls and web pages run while holding the
 * instance's lock, so sessions, pairings, captchas, tickets, users and each user's lists change
 * one request at a time. Media streaming runs outside that lock, except for the paid check. Every
 * API route other than config, telemetry/launch, device start and poll, captcha and password login
 * needs a live session token from login, which counts sessions against the user's limit. Video
 * URLs come only from content details, signed with an HMAC over path, user and expiry under a key
 * drawn per instance. Every valid, paid .mp4 request gets the same clip. A thrown Fail becomes a
 * JSON error with its status, and any other exception becomes a 500.
 */
package ir.valvonix.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's server on this machine (127.0.0.1): the REST API under
 * `<site>/wp-json/ef-tv/v1/` and `<site>/wp-json/valvonix-tv/v1/`, its web pages (device-code
 * approval at /activate, registration at /wp-login.php?action=register, a purchase page that cannot
 * take payment) and its media with HTTP Range. State starts from data/catalog.json and
 * data/users.json and changes only through requests; users have no subscription, and only
 * test code, by replacing [billing], gives one.
 */
class StubServer(private val dataDir: File = File("stubs/host/data"), port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private var clock = 0L
    private val catalog = StubCatalog(dataDir)
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private val users = JSONObject(File(dataDir, "users.json").readText()).getJSONArray("users").objects().map(::User).toMutableList()
    private val sessions = mutableListOf<Session>()
    private val pairings = mutableListOf<Pairing>()
    private val captchas = HashMap<String, Pair<String, Long>>()
    private val tickets = HashMap<String, User>()
    private val images = ConcurrentHashMap<String, ByteArray>()
    private var tunnel: BuiltInHostTunnel? = null

    val site get() = "http://127.0.0.1:${http.address.port}"
    val apiBase get() = "$site/wp-json/ef-tv/v1/"
    /** host:port of the films.example proxy once [routeBuiltInHost] ran. */
    val builtInHostProxy get() = tunnel?.let { "127.0.0.1:${it.port}" }
    var pairingTtlSeconds = 600
    var pairingIntervalSeconds = 5
    /** Bodies of telemetry/launch, with the user id when a token came along. */
    val launches = CopyOnWriteArrayList<JSONObject>()

    private inner class User(d: JSONObject) {
        val id = d.getLong("id")
        val username: String = d.getString("username")
        val password: String = d.getString("password")
        val displayName: String = d.getString("display_name")
        val email: String = d.optString("email")
        val sessionLimit = d.optInt("session_limit", 2)
        val paidUntil get() = billing(username)
        val watchlist = d.optJSONArray("watchlist")?.let { a -> (0 until a.length()).map(a::getLong) }.orEmpty().toMutableList()
        val notifications = d.optJSONArray("notifications")?.objects().orEmpty().toMutableList()
        val progress = d.optJSONArray("progress")?.objects().orEmpty().reversed().map { it.put("updated", ++clock) }.toMutableList()
    }

    private inner class Session(val id: String, var token: String, val user: User, val device: String, val ip: String, val loginAt: String, val method: String, var expiresAt: Long)
    private inner class Pairing(val deviceCode: String, val userCode: String, val device: String, val expiresAt: Long) {
        var user: User? = null
        var denied = false
    }
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    fun start(): StubServer {
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
        http.start()
        return this
    }

    fun stop() {
        tunnel?.close()
        http.stop(0)
    }

    /** Makes the app's built-in host (https://films.example) reach this server; see [BuiltInHostTunnel]. */
    fun routeBuiltInHost(): StubServer {
        tunnel = tunnel ?: BuiltInHostTunnel(http.address.port).start().also { it.install() }
        return this
    }

    /**
     * The billing service: until when (epoch ms) [username]'s subscription runs. It always answers
     * unpaid; only test code replaces it.
     */
    @Volatile
    var billing: (username: String) -> Long = { 0L }

    /**
     * A slow network, only when a test asks for it: while set, each video goes out a tenth at a
     * time, a tenth for each permit the test releases.
     */
    @Volatile
    var videoGate: Semaphore? = null

    /** The digits a captcha image shows, as the user reading it would type them. */
    @Synchronized
    fun captchaText(captchaId: String): String? = captchas[captchaId]?.first

    /** What the approval form does: signs [username] in and approves [userCode]. Null when done, else the error. */
    @Synchronized
    fun approveDevice(userCode: String, username: String, password: String, deny: Boolean = false): String? {
        val code = userCode.uppercase().filter(Char::isLetterOrDigit)
        val pairing = pairings.firstOrNull { it.userCode == code && it.user == null && !it.denied }
            ?: return "این کد پیدا نشد یا قبلاً استفاده شده است."
        if (pairing.expiresAt < now()) return "زمان این کد تمام شده است؛ در دستگاه کد تازه بگیرید."
        val user = users.firstOrNull { it.username.equals(username.trim(), true) && it.password == password }
            ?: return "نام کاربری یا رمز عبور نادرست است."
        if (deny) pairing.denied = true else if (full(user)) return SESSION_LIMIT_MESSAGE else pairing.user = user
        return null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = form(ex.requestURI.rawQuery)
        try {
            when {
                path.startsWith(API) -> {
                    val body = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
                    val (status, json) = synchronized(this) { api(ex, path.removePrefix(API).split('/').map(::decode), query, body) }
                    sendJson(ex, json, status)
                }
                path == "/wp-json/valvonix-tv/v1/app-guide" -> sendJson(ex, json("content" to catalog.json.getString("guide")))
                path == "/wp-json/valvonix-tv/v1/app-update" -> {
                    if (query["platform"].isNullOrBlank()) throw Fail(400, "missing_platform", "سکوی دستگاه مشخص نیست.")
                    val update = catalog.json.getJSONObject("update")
                    sendJson(ex, JSONObject(update.toString()).put("apk_url", "$site/media/valvonix-update.apk"))
                }
                path.startsWith("/media/") -> media(ex, path, query)
                path in PAGES || PAGES.any { path.startsWith("$it/") } -> synchronized(this) { webPage(ex, path, query) }
                else -> throw Fail(404, "rest_no_route", "مسیر پیدا نشد.")
            }
        } catch (fail: Fail) {
            // Error bodies carry only code and message, unlike WordPress REST errors, which also
            // carry a data object holding the status.
            sendJson(ex, json("code" to fail.code, "message" to fail.message.orEmpty()), fail.status)
        } catch (error: Exception) {
            error.printStackTrace()
            sendJson(ex, json("code" to "internal_error", "message" to "خطای داخلی سرور."), 500)
        }
    }

    private fun api(ex: HttpExchange, seg: List<String>, q: Map<String, String>, text: String): Pair<Int, JSONObject> {
        val body = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { throw Fail(400, "bad_json", "درخواست نامعتبر است.") }
        val route = "${ex.requestMethod} ${seg.joinToString("/")}"
        val token = ex.requestHeaders.getFirst("X-EF-TV-Token").orEmpty()
        val known = sessions.firstOrNull { it.token == token && token.isNotEmpty() && it.expiresAt > now() }
        when (route) {
            "GET config" -> return 200 to json(
                "api_version" to "1", "pairing_url" to "$site/activate", "home_limit" to HOME_LIMIT, "offline_downloads_enabled" to true,
                "offline_entitlement_refresh_hours" to 168, "api_domains" to listOf(site), "address_finder_url" to "",
            )
            "POST telemetry/launch" -> {
                if (body.optString("platform").isBlank()) throw Fail(400, "missing_platform", "سکوی دستگاه مشخص نیست.")
                launches += JSONObject(body.toString()).put("user_id", known?.user?.id ?: 0)
                return 200 to json("ok" to true)
            }
            "POST auth/device/start" -> {
                if (body.optString("platform").isBlank()) throw Fail(400, "missing_platform", "سکوی دستگاه مشخص نیست.")
                val code = (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
                val pairing = Pairing(token(), code, body.optString("device_name"), now() + pairingTtlSeconds * 1000L)
                pairings += pairing
                return 200 to json(
                    "device_code" to pairing.deviceCode, "user_code" to code, "verification_url" to "$site/activate",
                    "verification_url_complete" to "$site/activate?code=$code", "expires_in" to pairingTtlSeconds, "interval" to pairingIntervalSeconds,
                )
            }
            "POST auth/device/poll" -> {
                val pairing = pairings.firstOrNull { it.deviceCode == body.optString("device_code") }
                    ?: throw Fail(400, "invalid_grant", "کد دستگاه معتبر نیست.")
                if (pairing.expiresAt < now()) throw Fail(400, "expired_token", "زمان کد اتصال تمام شده است؛ کد تازه بگیرید.")
                if (pairing.denied) throw Fail(403, "access_denied", "درخواست اتصال رد شد.")
                val user = pairing.user ?: return 202 to json("status" to "authorization_pending", "retry_after" to pairingIntervalSeconds)
                pairings -= pairing
                return 200 to login(user, pairing.device, "device", ex)
            }
            "GET auth/captcha" -> {
                val code = (1..4).map { random.nextInt(10) }.joinToString("")
                val id = token()
                captchas[id] = code to now() + 300_000
                return 200 to json("captcha_id" to id, "image_base64" to Base64.getEncoder().encodeToString(captchaPng(code)))
            }
            "POST auth/password" -> {
                val captcha = captchas.remove(body.optString("captcha_id"))
                val typed = body.optString("captcha_code").map { if (it in '۰'..'۹') '0' + (it - '۰') else if (it in '٠'..'٩') '0' + (it - '٠') else it }.joinToString("").trim()
                if (captcha == null || captcha.second < now() || captcha.first != typed) throw Fail(400, "invalid_captcha", "کد امنیتی درست نیست؛ کد تازه را وارد کنید.")
                val user = users.firstOrNull { it.username.equals(body.optString("username").trim(), true) && it.password == body.optString("password") }
                    ?: throw Fail(401, "invalid_credentials", "نام کاربری یا رمز عبور نادرست است.")
                return 200 to login(user, body.optString("device_name"), "password", ex)
            }
        }
        val session = known ?: throw Fail(401, "invalid_token", "نشست شما معتبر نیست؛ دوباره وارد شوید.")
        val user = session.user
        val paid = user.paidUntil > now()
        fun card(t: JSONObject) = catalog.card(t, site, paid)
        fun title(id: String?) = id?.toLongOrNull()?.let(catalog::title) ?: throw Fail(404, "not_found", "این عنوان پیدا نشد.")
        fun page(items: List<JSONObject>, key: String, title: String, extra: JSONObject = JSONObject(), perPage: Int = 20): JSONObject {
            val per = (q["per_page"]?.toIntOrNull() ?: perPage).coerceIn(1, 100)
            val pages = maxOf(1, (items.size + per - 1) / per)
            val page = (q["page"]?.toIntOrNull() ?: 1).coerceIn(1, pages)
            return extra.put("key", key).put("title", title).put("page", page).put("pages", pages).put("total", items.size)
                .put("items", JSONArray(items.drop((page - 1) * per).take(per).map(::card)))
        }
        return 200 to when {
            route == "POST auth/refresh" -> {
                session.token = token()
                session.expiresAt = now() + 30 * DAY
                json("access_token" to session.token, "expires_at" to stamp(session.expiresAt))
            }
            route == "POST auth/logout" -> json("ok" to sessions.remove(session))
            route == "GET me" -> json("user" to userJson(user), "session_limit" to user.sessionLimit)
            route == "GET sessions" -> json("sessions" to sessions.filter { it.user === user }.map {
                json("session_id" to it.id, "current" to (it === session), "device" to it.device, "ip" to it.ip, "login_at" to it.loginAt)
            })
            route.startsWith("DELETE sessions/") && seg.size == 2 -> {
                json("ok" to sessions.removeIf { it.id == seg[1] && it.user === user }.also { if (!it) throw Fail(404, "not_found", "این نشست پیدا نشد.") })
            }
            route == "GET home" -> json("rows" to catalog.json.getJSONArray("rows").strings().map { key ->
                val (title, where) = catalog.list(key)!!
                json("key" to key, "title" to title, "source" to "catalog", "items" to catalog.query(where).take(HOME_LIMIT).map(::card))
            })
            route == "GET tabs" -> json("tabs" to catalog.json.getJSONArray("tabs").objects().map { tab ->
                val key = tab.getString("key")
                json("key" to key, "title" to catalog.list(key)!!.first, "term_id" to tab.getLong("term_id"), "slug" to tab.getString("slug"), "background" to "$site/media/img/tab-$key.png")
            })
            route == "GET progress/continue" -> json("items" to user.progress.sortedByDescending { it.getLong("updated") }
                .distinctBy { it.getLong("post_id") }.take(q["limit"]?.toIntOrNull() ?: 24)
                .mapNotNull { p -> catalog.title(p.getLong("post_id"))?.let { card(it).put("progress", progressJson(p)) } })
            route.startsWith("GET browse/") && seg.size == 2 -> {
                val (title, where) = catalog.list(seg[1]) ?: throw Fail(404, "not_found", "این فهرست پیدا نشد.")
                val base = catalog.query(where)
                val filters = where + listOf("genres" to q["genre"], "year" to q["year"], "min_imdb" to q["min_imdb"], "sort" to q["sort"])
                    .filter { !it.second.isNullOrBlank() && it.second != "0.0" }.associate { it.first to it.second!! }
                page(catalog.query(filters), seg[1], title, json("filters" to json("genres" to catalog.genresOf(base), "years" to catalog.yearsOf(base))))
            }
            route == "GET genres" -> json(
                "film" to catalog.genresOf(catalog.query(mapOf("type" to "film"))),
                "series" to catalog.genresOf(catalog.query(mapOf("type" to "series"))),
            )
            route == "GET search" -> page(if (q["q"].isNullOrBlank()) emptyList() else catalog.query(mapOf("q" to q["q"]!!)), "search", "نتایج جست‌وجوی «${q["q"].orEmpty()}»", perPage = 8)
            route == "GET advanced-search/options" -> json(
                "genres" to catalog.options("genres"), "countries" to catalog.options("countries"), "years" to catalog.yearsOf(catalog.titles),
                "statuses" to catalog.options("statuses"),
            )
            route == "GET advanced-search" -> page(catalog.query(q), "advanced-search", "نتایج جست‌وجوی پیشرفته")
            route.startsWith("GET content/") && seg.size == 2 -> {
                val t = title(seg[1])
                catalog.detail(t, site, paid, t.getLong("id") in user.watchlist) { path -> signed(path, user) }
            }
            route == "GET panel/watchlist" -> json("items" to user.watchlist.reversed().mapNotNull(catalog::title).map(::card))
            route.startsWith("POST panel/watchlist/") && seg.size == 3 -> {
                val id = title(seg[2]).getLong("id")
                if (id !in user.watchlist) user.watchlist += id
                json("ok" to true, "in_watchlist" to true)
            }
            route.startsWith("DELETE panel/watchlist/") && seg.size == 3 -> json("ok" to user.watchlist.remove(title(seg[2]).getLong("id")), "in_watchlist" to false)
            route == "GET panel/notifications" -> json("items" to user.notifications, "unread" to user.notifications.count { !it.getBoolean("read") })
            route == "POST panel/notifications/read" -> {
                val id = body.optString("id", "all")
                val hit = user.notifications.filter { id == "all" || it.getString("id") == id }
                if (hit.isEmpty() && id != "all") throw Fail(404, "not_found", "این اعلان پیدا نشد.")
                hit.forEach { it.put("read", true) }
                json("ok" to true, "unread" to user.notifications.count { !it.getBoolean("read") })
            }
            route.startsWith("DELETE panel/notifications/") && seg.size == 3 -> {
                if (!user.notifications.removeIf { it.getString("id") == seg[2] }) throw Fail(404, "not_found", "این اعلان پیدا نشد.")
                json("ok" to true)
            }
            route == "POST panel/purchase-url" -> json("url" to "$site/purchase?t=${token().also { tickets[it] = user }}")
            route == "GET progress" -> {
                val id = title(q["post_id"]).getLong("id")
                json("items" to user.progress.filter { it.getLong("post_id") == id }.sortedByDescending { it.getLong("updated") }.map(::progressJson))
            }
            route == "DELETE progress" -> {
                val id = title(q["post_id"]).getLong("id")
                json("ok" to true, "deleted" to user.progress.count { it.getLong("post_id") == id }.also { user.progress.removeIf { it.getLong("post_id") == id } })
            }
            route == "POST progress" -> json("ok" to true, "item" to progressJson(saveProgress(user, body)))
            else -> throw Fail(404, "rest_no_route", "مسیر پیدا نشد.")
        }
    }

    // Upsert by (post_id, season_no, episode_key or episode_no, version_no); a completed mark stays until reset_progress.
    private fun saveProgress(user: User, body: JSONObject): JSONObject {
        val t = catalog.title(body.optLong("post_id")) ?: throw Fail(404, "not_found", "این عنوان پیدا نشد.")
        val episodeKey = body.optString("episode_key")
        fun same(p: JSONObject) = p.getLong("post_id") == t.getLong("id") && p.optInt("season_no") == body.optInt("season_no") &&
            p.optInt("version_no") == body.optInt("version_no") &&
            (if (episodeKey.isNotBlank()) p.optString("episode_key") == episodeKey else p.optInt("episode_no") == body.optInt("episode_no"))
        val old = user.progress.firstOrNull(::same)
        user.progress.removeIf(::same)
        val duration = body.optLong("duration_ms").coerceAtLeast(0)
        val completed = body.optBoolean("completed") || (old?.optBoolean("completed") == true && !body.optBoolean("reset_progress"))
        val saved = json(
            "post_id" to t.getLong("id"), "item_type" to body.optString("item_type", t.getString("type")), "season_no" to body.optInt("season_no"),
            "episode_no" to body.optInt("episode_no"), "episode_key" to episodeKey, "version_no" to body.optInt("version_no"),
            "position_ms" to if (body.optBoolean("completed") && duration > 0) duration else body.optLong("position_ms").coerceIn(0, maxOf(duration, 0)),
            "duration_ms" to duration, "completed" to completed, "updated" to ++clock,
        )
        user.progress += saved
        return saved
    }

    private fun progressJson(p: JSONObject): JSONObject {
        val duration = p.optLong("duration_ms")
        return json(
            "post_id" to p.getLong("post_id"), "item_type" to p.optString("item_type"), "season_no" to p.optInt("season_no"),
            "episode_no" to p.optInt("episode_no"), "episode_key" to p.optString("episode_key"), "version_no" to p.optInt("version_no"),
            "position_ms" to p.optLong("position_ms"), "duration_ms" to duration, "completed" to p.optBoolean("completed"),
            "percent" to if (duration > 0) Math.round(p.optLong("position_ms") * 1000.0 / duration) / 10.0 else 0.0,
            "updated_at" to p.getLong("updated"),
        )
    }

    private fun login(user: User, device: String, method: String, ex: HttpExchange): JSONObject {
        if (full(user)) throw Fail(403, "session_limit", SESSION_LIMIT_MESSAGE)
        val session = Session("s${++clock}", token(), user, device.ifBlank { "دستگاه ناشناس" }, ex.remoteAddress.address.hostAddress, stamp(now()), method, now() + 30 * DAY)
        sessions += session
        return json(
            "access_token" to session.token, "expires_at" to stamp(session.expiresAt), "user" to userJson(user),
            "session_limit" to user.sessionLimit, "login_method" to method, "session_id" to session.id,
        )
    }

    private fun full(user: User) = sessions.count { it.user === user && it.expiresAt > now() } >= user.sessionLimit

    private fun userJson(user: User): JSONObject {
        val paid = user.paidUntil > now()
        return json(
            "id" to user.id, "display_name" to user.displayName, "username" to user.username, "email" to user.email,
            "membership" to if (paid) "vip" else "inactive", "can_play" to paid,
            "subscription_remaining_days" to if (paid) ((user.paidUntil - now() + DAY - 1) / DAY).toInt() else 0,
            "subscription_expires_at" to if (paid) stamp(user.paidUntil) else "", "session_count" to sessions.count { it.user === user },
        )
    }

    // Media URLs carry the user and an expiry, signed; they play only while that user's subscription lasts.
    private fun signed(path: String, user: User): String {
        val expires = now() / 1000 + 6 * 3600
        return "$site$path?u=${user.id}&e=$expires&k=${mac("$path|${user.id}|$expires")}"
    }

    private fun mac(text: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        .doFinal(text.toByteArray()).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun media(ex: HttpExchange, path: String, q: Map<String, String>) {
        val name = path.substringAfterLast('/')
        when {
            path.startsWith("/media/v/") && name.endsWith(".mp4") -> {
                val paid = synchronized(this) { users.firstOrNull { it.id.toString() == q["u"] }?.let { it.paidUntil > now() } == true }
                val valid = q["k"] == mac("$path|${q["u"]}|${q["e"]}") && (q["e"]?.toLongOrNull() ?: 0) * 1000 > now()
                if (!valid || !paid) throw Fail(403, "forbidden", "اجازه دسترسی به این فایل را ندارید.")
                file(ex, File(dataDir, "media/clip.mp4"), "video/mp4", videoGate)
            }
            path.startsWith("/media/sub/") && name.endsWith(".srt") -> file(ex, File(dataDir, "media/sample.srt"), "application/x-subrip; charset=utf-8")
            path.startsWith("/media/sub/") && name.endsWith(".vtt") -> file(ex, File(dataDir, "media/sample.vtt"), "text/vtt; charset=utf-8")
            path == "/media/valvonix-update.apk" -> file(ex, File(dataDir, "media/valvonix-update.apk"), "application/vnd.android.package-archive")
            path.startsWith("/media/img/") && name.endsWith(".png") -> send(ex, 200, "image/png", images.getOrPut(name) { picture(name.removeSuffix(".png")) })
            else -> throw Fail(404, "not_found", "فایل پیدا نشد.")
        }
    }

    private fun file(ex: HttpExchange, file: File, type: String, gate: Semaphore? = null) {
        val size = file.length()
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range") ?: return send(ex, 200, type, file.readBytes(), gate)
        val m = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())
        val (a, b) = m?.destructured ?: return send(ex, 200, type, file.readBytes(), gate)
        val start = if (a.isEmpty()) maxOf(0, size - (b.toLongOrNull() ?: 0)) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
        if (start >= size || start > end || (a.isEmpty() && b.isEmpty())) {
            ex.responseHeaders.set("Content-Range", "bytes */$size")
            return send(ex, 416, type, ByteArray(0))
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        send(ex, 206, type, RandomAccessFile(file, "r").use { f -> ByteArray((end - start + 1).toInt()).also { f.seek(start); f.readFully(it) } }, gate)
    }

    private fun webPage(ex: HttpExchange, path: String, q: Map<String, String>) {
        val post = ex.requestMethod == "POST"
        val f = if (post) form(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else q
        when (path) {
            "/activate" -> {
                val error = if (post) approveDevice(f["code"].orEmpty(), f["username"].orEmpty(), f["password"].orEmpty(), f["action"] == "deny") else null
                if (post && error == null) return html(ex, 200, "اتصال دستگاه", if (f["action"] == "deny") "<p>درخواست اتصال رد شد.</p>" else "<p>دستگاه متصل شد. اکنون به برنامه برگردید.</p>")
                html(ex, if (error != null) 400 else 200, "اتصال دستگاه", (error?.let { "<p class=\"error\">${esc(it)}</p>" } ?: "") +
                    "<form method=\"post\" action=\"/activate\"><label>کد دستگاه <input name=\"code\" value=\"${esc(f["code"].orEmpty())}\"></label>" +
                    "<label>نام کاربری <input name=\"username\"></label><label>رمز عبور <input name=\"password\" type=\"password\"></label>" +
                    "<button name=\"action\" value=\"approve\">تأیید</button><button name=\"action\" value=\"deny\">رد</button></form>")
            }
            "/purchase" -> {
                val user = tickets[f["t"]] ?: return html(ex, 403, "خرید اشتراک", "<p>پیوند خرید معتبر نیست؛ از داخل برنامه دوباره وارد این صفحه شوید.</p>")
                if (post) return html(ex, 402, "خرید اشتراک", "<p>پرداخت انجام نشد: درگاه پرداخت در دسترس نیست. اشتراکی فعال نشد.</p>")
                val plans = catalog.json.getJSONArray("plans").objects().joinToString("") {
                    "<li><form method=\"post\" action=\"/purchase\"><input type=\"hidden\" name=\"t\" value=\"${esc(f["t"]!!)}\"><input type=\"hidden\" name=\"days\" value=\"${it.getInt("days")}\">" +
                        "${esc(it.getString("title"))} – ${esc(it.getString("price"))} <button>پرداخت</button></form></li>"
                }
                html(ex, 200, "خرید اشتراک", "<p>${esc(user.displayName)}، وضعیت اشتراک: ${if (user.paidUntil > now()) "فعال تا ${stamp(user.paidUntil)}" else "بدون اشتراک"}</p><ul>$plans</ul>")
            }
            "/wp-login.php" -> when {
                f["checkemail"] == "registered" -> html(ex, 200, "ثبت‌نام", "<p>ثبت‌نام با موفقیت انجام شد و حساب شما ساخته شد. اکنون وارد شوید.</p>")
                // Without action=register or the checkemail notice, this page answers 404, unlike
                // WordPress's wp-login.php, which shows its sign-in form. Here signing in happens
                // only through the API and /activate.
                q["action"] != "register" -> html(ex, 404, "ورود", "<p>این صفحه پیدا نشد.</p>")
                post -> {
                    val login = f["user_login"].orEmpty().trim()
                    val error = when {
                        !Regex("[A-Za-z0-9_.-]{3,30}").matches(login) -> "نام کاربری باید دست‌کم ۳ حرف لاتین یا رقم باشد."
                        users.any { it.username.equals(login, true) } -> "این نام کاربری قبلاً ثبت شده است."
                        !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(f["user_email"].orEmpty().trim()) -> "نشانی ایمیل درست نیست."
                        f["user_pass"].orEmpty().length < 6 -> "رمز عبور باید دست‌کم ۶ نویسه باشد."
                        else -> null
                    }
                    if (error != null) return html(ex, 200, "ثبت‌نام", "<p class=\"error\">${esc(error)}</p>${registerForm(f)}")
                    // The account is made at once with the password typed on the form, unlike
                    // WordPress core's registration form, which asks only for a username and an
                    // email and mails a link for setting the password.
                    users += User(json("id" to users.maxOf { it.id } + 1, "username" to login, "password" to f["user_pass"]!!, "display_name" to login, "email" to f["user_email"]!!.trim()))
                    ex.responseHeaders.set("Location", "$site/wp-login.php?checkemail=registered")
                    send(ex, 302, "text/html; charset=utf-8", ByteArray(0))
                }
                else -> html(ex, 200, "ثبت‌نام", registerForm(f))
            }
            else -> {
                val id = path.substringAfterLast('/').toLongOrNull()
                val single = path.startsWith("/title/")
                val items = if (single) listOfNotNull(id?.let(catalog::title)) else catalog.titles.filter { it.has("col_id") && it.getLong("col_id") == id }
                if (items.isEmpty()) return html(ex, 404, "پیدا نشد", "<p>این صفحه پیدا نشد.</p>")
                html(ex, 200, esc(items[0].getString(if (single) "t" else "col")), items.joinToString("") { "<p>${esc(it.getString("t"))} (${it.getString("y")})</p>" })
            }
        }
    }

    private fun registerForm(f: Map<String, String>) = "<form method=\"post\" action=\"/wp-login.php?action=register\">" +
        "<label>نام کاربری <input name=\"user_login\" value=\"${esc(f["user_login"].orEmpty())}\"></label>" +
        "<label>ایمیل <input name=\"user_email\" value=\"${esc(f["user_email"].orEmpty())}\"></label>" +
        "<label>رمز عبور <input name=\"user_pass\" type=\"password\"></label><button>ثبت‌نام</button></form>"

    private fun html(ex: HttpExchange, status: Int, title: String, body: String) = send(
        ex, status, "text/html; charset=utf-8",
        "<!doctype html><html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray(),
    )

    private fun sendJson(ex: HttpExchange, body: JSONObject, status: Int = 200) =
        send(ex, status, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray, gate: Semaphore? = null) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") ex.responseHeaders.set("Content-Length", bytes.size.toString())
        ex.sendResponseHeaders(status, if (ex.requestMethod == "HEAD" || bytes.isEmpty()) -1 else bytes.size.toLong())
        val tenths = if (gate == null) 1 else 10
        if (ex.requestMethod != "HEAD") for (i in 0 until tenths) {
            // A test that stops early releases no more: the rest then goes out after a minute.
            gate?.tryAcquire(1, TimeUnit.MINUTES)
            val from = i * bytes.size / tenths
            ex.responseBody.write(bytes, from, (i + 1) * bytes.size / tenths - from)
            ex.responseBody.flush()
        }
        ex.close()
    }

    private fun captchaPng(code: String) = png(120, 44, Color(245, 243, 235)) { g ->
        repeat(6) {
            g.color = Color(random.nextInt(200), random.nextInt(200), random.nextInt(200))
            g.drawLine(random.nextInt(120), random.nextInt(44), random.nextInt(120), random.nextInt(44))
        }
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 26)
        code.forEachIndexed { i, digit ->
            g.color = Color(random.nextInt(120), random.nextInt(120), random.nextInt(120))
            g.drawString(digit.toString(), 10 + i * 27, 32 + random.nextInt(7) - 3)
        }
    }

    // Posters, backdrops and tab backgrounds: a colour from the name, with the name written on it.
    private fun picture(name: String): ByteArray {
        val portrait = name.endsWith("-poster")
        val hue = (name.substringBefore('-').hashCode() and 0xffff) / 65535f
        return png(if (portrait) 200 else 320, if (portrait) 300 else 180, Color.getHSBColor(hue, 0.5f, 0.55f)) { g ->
            g.color = Color.WHITE
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 22)
            g.drawString(name, 12, g.clipBounds.height - 16)
        }
    }

    private fun png(width: Int, height: Int, background: Color, draw: (Graphics2D) -> Unit): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = background
            fillRect(0, 0, width, height)
            clip = java.awt.Rectangle(0, 0, width, height)
            draw(this)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun token() = ByteArray(18).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun now() = System.currentTimeMillis()
    private fun stamp(time: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))
    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    companion object {
        private const val API = "/wp-json/ef-tv/v1/"
        private val PAGES = listOf("/activate", "/purchase", "/wp-login.php", "/title", "/collection")
        private const val HOME_LIMIT = 12
        private const val DAY = 86_400_000L
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val SESSION_LIMIT_MESSAGE = "حداکثر تعداد دستگاه‌های فعال این حساب پر است؛ ابتدا از یکی از دستگاه‌ها خارج شوید."

        /** Runs the server alone: `StubServer [port]`; prints its site. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(port = args.firstOrNull()?.toInt() ?: 0).start().routeBuiltInHost()
            println("stub server: ${server.site}  (API ${server.apiBase}); films.example proxy: ${server.builtInHostProxy}")
        }
    }
}
