/*
 * Keeps API base URLs in private shared preferences and orders them for callers to try. candidates
 * puts the active base first, then the discovered set, then a built-in default, each normalized
 * and deduplicated. select and markHealthy change which base leads, and merge grows the discovered
 * set.
 */
package ir.valvonix.tv.data

import android.content.Context
import java.net.URI

class ServerStore(context: Context) {
    private val prefs = context.getSharedPreferences("ef_tv_servers", Context.MODE_PRIVATE)

    fun candidates(): List<String> {
        val values = mutableListOf<String>()
        prefs.getString(KEY_ACTIVE, null)?.also(values::add)
        prefs.getStringSet(KEY_DISCOVERED, emptySet())?.forEach(values::add)
        values += "https://films.example/wp-json/ef-tv/v1/"
        return values.mapNotNull(::normalizeApiBase).distinct()
    }

    /**
     * The site root is the leading candidate with everything from /wp-json/ onward removed.
     */
    fun activeSite(): String = candidates().firstOrNull()?.substringBefore("/wp-json/") ?: "https://films.example"

    fun select(value: String): Boolean {
        val api = normalizeApiBase(value) ?: return false
        prefs.edit().putString(KEY_ACTIVE, api).apply()
        merge(listOf(api))
        return true
    }

    fun markHealthy(apiBase: String) {
        // Stores apiBase as given, without normalizing it or adding it to the discovered set;
        // candidates normalizes it on read.
        prefs.edit().putString(KEY_ACTIVE, apiBase).apply()
    }

    fun merge(values: List<String>) {
        val existing = prefs.getStringSet(KEY_DISCOVERED, emptySet()).orEmpty().toList()
        val merged = (existing + values).mapNotNull(::normalizeApiBase).toSet()
        prefs.edit().putStringSet(KEY_DISCOVERED, merged).apply()
    }

    private fun normalizeApiBase(value: String): String? {
        val clean = value.trim()
        if (clean.isBlank()) return null
        val parsed = runCatching {
            // Input without a scheme is treated as https.
            URI.create(if (clean.startsWith("http://") || clean.startsWith("https://")) clean else "https://$clean")
        }.getOrNull() ?: return null
        if (parsed.host.isNullOrBlank()) return null
        // Path, query and fragment are dropped, and only scheme and authority are kept.
        return "${parsed.scheme}://${parsed.authority}/wp-json/ef-tv/v1/"
    }

    private companion object {
        const val KEY_ACTIVE = "active"
        const val KEY_DISCOVERED = "discovered"
    }
}
