package ir.valvonix.tv.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stub server's catalogue, read from data/catalog.json: its titles, and the lists, cards and
 * details built from them. Title keys: t title, en Latin title, y year, g genre values, c country
 * values, v versions (d dubbed, s subtitled + hardsub), st status, s episodes per season, p private,
 * min minutes, dir director, cast actors, col/col_id collection.
 */
internal class StubCatalog(dataDir: File) {
    val json = JSONObject(File(dataDir, "catalog.json").readText())
    val titles: List<JSONObject> = json.getJSONArray("titles").objects()
    private val genreLabels = labels("genres")
    private val countryLabels = labels("countries")
    private val statusLabels = labels("statuses")

    fun title(id: Long): JSONObject? = titles.firstOrNull { it.getLong("id") == id }
    fun isSeries(t: JSONObject) = t.getString("type") == "series"
    fun genreLabel(value: String): String? = genreLabels[value]
    fun options(name: String): List<Map<String, String>> = json.getJSONArray(name).objects()
        .map { mapOf("value" to it.getString("value"), "label" to it.getString("label")) }

    /** A browse key: a list from the data file, or genre-(film|movie|series)-<value>. */
    fun list(key: String): Pair<String, Map<String, String>>? {
        Regex("genre-(film|movie|series)-(.+)").matchEntire(key)?.let { m ->
            val label = genreLabels[m.groupValues[2]] ?: return null
            val type = if (m.groupValues[1] == "series") "series" else "film"
            return "$label (${if (type == "film") "فیلم" else "سریال"})" to mapOf("type" to type, "genres" to m.groupValues[2])
        }
        val list = json.getJSONObject("lists").optJSONObject(key) ?: return null
        val where = list.getJSONObject("where")
        return list.getString("title") to where.keys().asSequence().associateWith { where.getString(it) }
    }

    /** Titles matching the filters of a list, a browse page or an advanced search, sorted. */
    fun query(filters: Map<String, String>): List<JSONObject> {
        fun arg(name: String) = filters[name].orEmpty().trim()
        val words = arg("q").lowercase()
        val type = arg("type").let { if (it == "movie") "film" else it }
        val genres = arg("genres").split(',').filter(String::isNotBlank)
        val countries = arg("countries").split(',').filter(String::isNotBlank)
        val minImdb = arg("min_imdb").toDoubleOrNull() ?: 0.0
        val from = arg("from_year").toIntOrNull()?.let(::gregorian)
        val to = arg("to_year").toIntOrNull()?.let(::gregorian)
        val found = titles.filter { t ->
            val g = t.getJSONArray("g").strings()
            val c = t.getJSONArray("c").strings()
            val v = t.optString("v")
            (words.isEmpty() || t.getString("t").lowercase().contains(words) || t.optString("en").lowercase().contains(words)) &&
                (type.isEmpty() || t.getString("type") == type) &&
                (genres.isEmpty() || genres.any(g::contains)) &&
                (countries.isEmpty() || countries.any(c::contains)) &&
                (arg("not_country").isEmpty() || arg("not_country") !in c) &&
                (arg("year").isEmpty() || t.getString("y") == arg("year")) &&
                (from == null || year(t) >= from) && (to == null || year(t) <= to) &&
                (arg("version") != "dubbed" || 'd' in v) && (arg("version") != "subtitled" || 's' in v) &&
                (minImdb <= 0 || (t.optString("imdb").toDoubleOrNull() ?: 0.0) >= minImdb) &&
                (arg("status").isEmpty() || status(t) == arg("status"))
        }
        return when (arg("sort")) {
            "oldest" -> found.sortedBy { it.getLong("id") }
            "imdb" -> found.sortedByDescending { it.optString("imdb").toDoubleOrNull() ?: 0.0 }
            "year" -> found.sortedByDescending(::year)
            "title" -> found.sortedBy { it.getString("t") }
            else -> found.sortedByDescending { it.getLong("id") }
        }
    }

    fun genresOf(items: List<JSONObject>) = items.flatMap { it.getJSONArray("g").strings() }.toSet()
        .let { present -> options("genres").filter { it["value"] in present } }

    fun yearsOf(items: List<JSONObject>) = items.sortedByDescending(::year).map { it.getString("y") }.distinct()
        .map { mapOf("value" to it, "label" to it) }

    fun card(t: JSONObject, site: String, canPlay: Boolean): JSONObject {
        val id = t.getLong("id")
        val v = t.optString("v")
        return json(
            "id" to id, "title" to t.getString("t"), "type" to t.getString("type"),
            "poster" to "$site/media/img/$id-poster.png", "backdrop" to "$site/media/img/$id-backdrop.png",
            "excerpt" to excerpt(t), "year" to t.getString("y"), "imdb" to t.optString("imdb"),
            "is_private" to (t.optInt("p") == 1), "can_play" to canPlay, "dubbed" to ('d' in v), "subtitled" to ('s' in v),
            "update_text" to updateText(t), "genres" to t.getJSONArray("g").strings().map { genreLabels[it] ?: it },
        )
    }

    /** The detail page; media URLs only for a user who may play, through [sign]. */
    fun detail(t: JSONObject, site: String, canPlay: Boolean, inWatchlist: Boolean, sign: (String) -> String): JSONObject {
        val id = t.getLong("id")
        val series = isSeries(t)
        var order = 0
        val seasons = t.optJSONArray("s")?.let { counts ->
            (1..counts.length()).map { n ->
                json("number" to n, "title" to "فصل $n", "episodes" to (1..counts.getInt(n - 1)).map { e ->
                    json(
                        "number" to e, "title" to "قسمت $e", "description" to "قسمت $e از فصل $n «${t.getString("t")}».",
                        "key" to "s${n}e$e", "order" to ++order, "variants" to variants(t, "s${n}e$e-", site, canPlay, sign),
                        "requires_variant_choice" to (t.optString("v") == "ds"),
                    )
                })
            }
        }.orEmpty()
        val c = t.getJSONArray("c").strings()
        val meta = json(
            "status" to (statusLabels[status(t)] ?: ""), "age_rating" to if ("family" in t.getJSONArray("g").strings()) "همه سنین" else "+13",
            "genres" to t.getJSONArray("g").strings().map { genreLabels[it] ?: it }, "countries" to c.map { countryLabels[it] ?: it },
            "duration" to if (series) "${order} قسمت" else t.optInt("min").takeIf { it > 0 }?.let { "$it دقیقه" }.orEmpty(),
            "language" to if ("iran" in c) "فارسی" else "انگلیسی", "director" to t.optString("dir"),
            "actors" to (t.optJSONArray("cast")?.strings() ?: emptyList()), "collection" to t.optString("col"),
            "collection_url" to if (t.has("col_id")) "$site/collection/${t.getLong("col_id")}" else "", "collection_id" to t.optLong("col_id"),
        )
        return card(t, site, canPlay)
            .put("description", "${excerpt(t)} ${if (series) "این سریال" else "این فیلم"} در نسخه‌های ${variants(t, "", site, false, sign).filter { it.getBoolean("available") }.joinToString("، ") { it.getString("title") }} در دسترس است.")
            .put("content_url", "$site/title/$id")
            .put("locked_reason", if (canPlay) "" else "برای تماشای این عنوان اشتراک فعال لازم است.")
            .put("in_watchlist", inWatchlist)
            .put("playback", json("type" to t.getString("type"), "offline_downloads" to true, "versions" to if (series) emptyList() else variants(t, "", site, canPlay, sign), "seasons" to seasons))
            .put("meta", meta)
    }

    // Versions of a film or an episode: dubbed 1, subtitled 2, hardsub 3 (not downloadable), original 4 (unavailable).
    private fun variants(t: JSONObject, part: String, site: String, open: Boolean, sign: (String) -> String): List<JSONObject> {
        val id = t.getLong("id")
        val v = t.optString("v")
        val kinds = listOfNotNull("dubbed".takeIf { 'd' in v }, "subtitled".takeIf { 's' in v }, "hardsub".takeIf { 's' in v }, "original")
        return kinds.map { kind ->
            val title = VERSIONS.getValue(kind)
            val soft = kind == "subtitled"
            json(
                "number" to VERSIONS.keys.indexOf(kind) + 1, "key" to kind, "title" to title, "kind" to kind,
                "labels" to listOf(title), "badges" to listOf(title), "inferred" to false,
                "audio_language" to if (kind == "dubbed" || "iran" in t.getJSONArray("c").strings()) "fa" else "en",
                "subtitle_mode" to when (kind) { "subtitled" -> "soft"; "hardsub" -> "hard"; else -> "none" },
                "subtitle" to if (soft) "$site/media/sub/$id/$part$kind.srt" else "", "subtitle_type" to if (soft) "srt" else "",
                "cast_subtitle_url" to if (soft) "$site/media/sub/$id/$part$kind.vtt" else "",
                "available" to (kind != "original"), "downloadable" to (kind != "hardsub"),
                "qualities" to if (!open) emptyList() else listOf("480p", "720p", "1080p").map { q ->
                    json(
                        "label" to q, "quality" to q, "note" to if (q == "1080p") "کیفیت بالا" else "", "url" to sign("/media/v/$id/$part$kind-$q.mp4"),
                        "mime_type" to "video/mp4", "file_extension" to "mp4", "downloadable" to !(soft && q == "1080p"),
                    )
                },
            )
        }
    }

    private fun status(t: JSONObject) = t.optString("st", if (isSeries(t)) "ongoing" else "released")
    private fun year(t: JSONObject) = gregorian(t.getString("y").toInt())
    private fun gregorian(y: Int) = if (y < 1700) y + 621 else y

    private fun excerpt(t: JSONObject) = "${if (isSeries(t)) "سریال" else "فیلم"} " +
        "${t.getJSONArray("g").strings().joinToString("، ") { genreLabels[it] ?: it }} محصول " +
        "${t.getJSONArray("c").strings().joinToString("، ") { countryLabels[it] ?: it }}، ${t.getString("y")}."

    // Series: the newest episode, i.e. the last one of the last season that has episodes.
    private fun updateText(t: JSONObject): String {
        val counts = t.optJSONArray("s") ?: return ""
        val season = (counts.length() downTo 1).firstOrNull { counts.getInt(it - 1) > 0 } ?: return ""
        return "قسمت ${counts.getInt(season - 1)} فصل $season اضافه شد"
    }

    private fun labels(name: String) = json.getJSONArray(name).objects().associate { it.getString("value") to it.getString("label") }

    companion object {
        private val VERSIONS = linkedMapOf("dubbed" to "دوبله فارسی", "subtitled" to "زیرنویس فارسی", "hardsub" to "زیرنویس چسبیده", "original" to "زبان اصلی")
    }
}

internal fun json(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
internal fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)
