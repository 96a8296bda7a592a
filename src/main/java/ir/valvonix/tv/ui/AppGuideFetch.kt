/*
 * Fetches the app guide from the server as JSON and returns its HTML converted to plain, trimmed
 * text.
 */
package ir.valvonix.tv.ui

import android.text.Html
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

@Throws(Exception::class)
internal fun fetchAppGuide(serverDomain: String, token: String): String {
    val url = URL("${serverDomain.trimEnd('/')}/wp-json/valvonix-tv/v1/app-guide")
    val connection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 15_000
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
        // The token header is sent only when the token is not blank.
        if (token.isNotBlank()) setRequestProperty("X-EF-TV-Token", token)
    }
    try {
        val ok = connection.responseCode in 200..299
        val stream = if (ok) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // The body is read first, and any status outside 200..299 then throws with the status
        // code.
        if (!ok) error("دریافت راهنما انجام نشد (کد ${connection.responseCode})")
        val json = JSONObject(body)
        // Takes the first non-blank of content, guide, html or text, then the same keys under
        // data, otherwise an empty string.
        val html = listOf("content", "guide", "html", "text")
            .map { json.optString(it) }
            .firstOrNull { it.isNotBlank() }
            ?: json.optJSONObject("data")?.let { data ->
                listOf("content", "guide", "html", "text")
                    .map { data.optString(it) }
                    .firstOrNull { it.isNotBlank() }
            }
            .orEmpty()
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    } finally {
        // Disconnect runs even when the status check or JSON parsing throws.
        connection.disconnect()
    }
}
