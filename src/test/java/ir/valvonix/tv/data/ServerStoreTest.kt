/*
 * Tests how ServerStore turns typed domains into API base URLs, the order of its candidates, and
 * how merged domains are deduplicated. Each test clears the preferences first, so only the
 * built-in API base is present before the calls under test.
 */
package ir.valvonix.tv.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ir.valvonix.tv.stubs.StubHostRunner

@RunWith(StubHostRunner::class)
class ServerStoreTest {
    private val builtIn = "https://films.example/wp-json/ef-tv/v1/"

    // The test host has already pointed the app at the stub server; these start from a fresh store.
    private fun freshStore(): ServerStore {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("ef_tv_servers", Context.MODE_PRIVATE).edit().clear().commit()
        return ServerStore(context)
    }

    @Test
    fun selectNormalisesToTheApiBaseAndRejectsNoHost() {
        val store = freshStore()
        // Surrounding spaces, the path and the query are dropped, https is assumed and the port
        // kept. The result goes first among candidates, and its site is that base without the API
        // path.
        assertTrue(store.select(" mirror.example:8443/some/page?x=1 "))
        assertEquals(listOf("https://mirror.example:8443/wp-json/ef-tv/v1/", builtIn), store.candidates())
        assertEquals("https://mirror.example:8443", store.activeSite())
        // An explicit http scheme is kept, and the newer selection goes first.
        assertTrue(store.select("http://127.0.0.1:9/"))
        assertEquals("http://127.0.0.1:9/wp-json/ef-tv/v1/", store.candidates().first())
        // Blank input and a scheme with no host are refused, and the active site stays as it was.
        assertFalse(store.select("   "))
        assertFalse(store.select("http://"))
        assertEquals("http://127.0.0.1:9", store.activeSite())
    }

    @Test
    fun mergedDomainsFollowTheActiveOneWithoutDuplicates() {
        val store = freshStore()
        // The bare host and its full API URL normalise to one base, and films.example is the
        // built-in host, so three entries add a single candidate.
        store.merge(listOf("a.example", "https://a.example/wp-json/ef-tv/v1/", "films.example"))
        assertEquals(setOf("https://a.example/wp-json/ef-tv/v1/", builtIn), store.candidates().toSet())
        assertEquals(2, store.candidates().size)
        // Marking a candidate healthy moves it to the front.
        store.markHealthy("https://a.example/wp-json/ef-tv/v1/")
        assertEquals("https://a.example/wp-json/ef-tv/v1/", store.candidates().first())
    }
}
