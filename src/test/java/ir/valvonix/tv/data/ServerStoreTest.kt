package ir.valvonix.tv.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerStoreTest {
    private val builtIn = "https://films.example/wp-json/ef-tv/v1/"

    @Test
    fun selectNormalisesToTheApiBaseAndRejectsNoHost() {
        val store = ServerStore(ApplicationProvider.getApplicationContext())
        assertTrue(store.select(" mirror.example:8443/some/page?x=1 "))
        assertEquals(listOf("https://mirror.example:8443/wp-json/ef-tv/v1/", builtIn), store.candidates())
        assertEquals("https://mirror.example:8443", store.activeSite())
        assertTrue(store.select("http://127.0.0.1:9/"))
        assertEquals("http://127.0.0.1:9/wp-json/ef-tv/v1/", store.candidates().first())
        assertFalse(store.select("   "))
        assertFalse(store.select("http://"))
        assertEquals("http://127.0.0.1:9", store.activeSite())
    }

    @Test
    fun mergedDomainsFollowTheActiveOneWithoutDuplicates() {
        val store = ServerStore(ApplicationProvider.getApplicationContext())
        store.merge(listOf("a.example", "https://a.example/wp-json/ef-tv/v1/", "films.example"))
        assertEquals(listOf("https://a.example/wp-json/ef-tv/v1/", builtIn), store.candidates())
        store.markHealthy(builtIn)
        assertEquals(builtIn, store.candidates().first())
        assertEquals(2, store.candidates().size)
    }
}
