/*
 * Tests EhsanRepository against one loopback HTTP server that answers listed API paths with 200
 * and anything else with 400, recording each path. The landing test shows how home rows, tabs and
 * browse pages combine, and that a failing continue-watching call leaves the rest intact. The
 * offline test shows how the stored session and the last entitlement check time decide
 * canUseOffline.
 */
package ir.valvonix.tv.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import ir.valvonix.tv.stubs.StubHostRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubHostRunner::class)
class RepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sessions = SessionStore(context)
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * repository() registers the handler and starts this server, so each test calls it once.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @After
    fun stop() = http.stop(0)

    /** A repository whose server answers [answers] by API path (status 200), anything else with 400. */
    private fun repository(answers: Map<String, String>): EhsanRepository {
        http.createContext("/") { ex ->
            val path = ex.requestURI.path.substringAfter("/ef-tv/v1/")
            requests += path
            val body = answers[path]?.toByteArray()
            // A length of -1 sends the 400 with no body.
            ex.sendResponseHeaders(if (body != null) 200 else 400, body?.size?.toLong() ?: -1)
            body?.let(ex.responseBody::write)
            // Closing the exchange ends the response for both the 200 and the 400 case.
            ex.close()
        }
        http.start()
        // Clearing the stored servers makes the loopback server selected next the active site.
        context.getSharedPreferences("ef_tv_servers", Context.MODE_PRIVATE).edit().clear().commit()
        val servers = ServerStore(context).apply { select("http://127.0.0.1:${http.address.port}") }
        return EhsanRepository(ApiClient(servers, context), sessions)
    }

    private fun card(id: Int) = """{"id":$id,"title":"t$id"}"""
    /**
     * user(true) can play, which offline use requires.
     */
    private fun user(canPlay: Boolean) = TvUser(7, "u", "vip", canPlay)

    @Test
    fun landingAddsFallbackRowsForTabsWithoutAHomeRow() = runBlocking {
        sessions.save(AuthSession("token", "", user(true)))
        val repository = repository(
            mapOf(
                "home" to """{"rows":[{"key":"a","title":"A","items":[${card(1)}]},{"key":"b","title":"B row","items":[]}]}""",
                "tabs" to """{"tabs":[{"key":"a","title":"A"},{"key":"b","title":"B"},{"key":"c","title":"C"},{"key":"b","title":"B again"}]}""",
                "browse/b" to """{"key":"b","items":[${card(2)}]}""",
                "browse/c" to """{"key":"c","items":[]}""",
                // progress/continue is not answered: it fails.
            ),
        )
        val (rows, tabs, watching) = repository.loadLanding()
        // The empty home row b is dropped, so tab b gets a row from its browse page, titled with
        // the first tab b's label; c's browse is empty and gives none; a already has its row.
        assertEquals(listOf("a" to "A", "b" to "B"), rows.map { it.key to it.title })
        assertEquals(listOf(2L), rows[1].items.map { it.id })
        // Tabs are deduplicated by key, keeping the first b.
        assertEquals(listOf("a", "b", "c"), tabs.map { it.key })
        // The unanswered continue call yields an empty list instead of failing the whole landing.
        assertEquals(emptyList<ContentCard>(), watching)
        assertTrue("progress/continue" in requests)
        // Tab a already has a home row, so its browse page is never fetched.
        assertFalse("browse/a" in requests)
    }

    @Test
    fun offlineUseNeedsAPlayingUserCheckedWithinTheWindow() {
        val repository = repository(emptyMap())
        sessions.clear()
        // With no session, offline use is refused whatever the window.
        assertFalse(repository.canUseOffline(168))
        sessions.save(AuthSession("token", "", user(false)))
        // A session whose user cannot play is refused too.
        assertFalse(repository.canUseOffline(168))
        sessions.save(AuthSession("token", "", user(true)))
        entitlementCheckedAgo(context, 30 * 60_000L)
        // 0 counts as one hour.
        assertTrue(repository.canUseOffline(0))
        // Checked 61 minutes ago: outside a 1-hour window of 60 minutes, inside a 2-hour one of
        // 120.
        entitlementCheckedAgo(context, 61 * 60_000L)
        assertFalse(repository.canUseOffline(1))
        assertTrue(repository.canUseOffline(2))
    }
}

/** Back-dates the last entitlement check by [ms], written where SessionStore keeps it. */
fun entitlementCheckedAgo(context: Context, ms: Long) {
    // commit() writes synchronously, so the next canUseOffline call already sees the back-dated
    // time.
    val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    EncryptedSharedPreferences.create(
        context, "valvonix_secure_session", key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    ).edit().putLong("entitlement_check_ms", System.currentTimeMillis() - ms).commit()
}
