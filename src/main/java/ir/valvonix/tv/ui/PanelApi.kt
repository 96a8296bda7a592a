/*
 * Sends JSON requests to the server's ef-tv REST routes with a token header and returns the parsed
 * reply. call runs the blocking HttpURLConnection work on the IO dispatcher and writes an optional
 * JSON body. It reads the success or error stream depending on the status code and turns non-2xx
 * replies into exceptions.
 */
package ir.valvonix.tv.ui

import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Minimal REST client for the panel's ef-tv routes. */
class PanelApi(server: String, private val token: String) {
    /**
     * Trailing slashes are trimmed so a server address ending in '/' doesn't produce a doubled
     * slash before wp-json.
     */
    private val base = server.trimEnd('/') + "/wp-json/ef-tv/v1/"

    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = URI.create(base + path).toURL().openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-EF-TV-Token", token)
            connection.setRequestProperty("User-Agent", "ValvoNixTV/Panel (Android TV)")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { it.write(body.toString()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty object rather than throwing.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            connection.disconnect()
            // A reply with no message field falls back to a fixed Persian error text.
            if (code !in 200..299) throw Exception(json.optString("message", "ارتباط با سرور انجام نشد."))
            json
        }
}
