/*
 * Tests how ApiClient walks its candidate servers. Each test starts loopback HTTP servers whose
 * handlers record "name route" in asked and reply from a fixed table. It then builds a client over
 * a ServerStore holding one active and one discovered server. The order of recorded requests shows
 * which servers were tried and where the client stopped.
 */
package ir.valvonix.tv.data

import android.content.Context
import com.sun.net.httpserver.HttpServer
import ir.valvonix.tv.stubs.StubHostRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(StubHostRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A thread-safe list, since the server handlers append from their own threads while the test
     * reads it.
     */
    private val asked = CopyOnWriteArrayList<String>()
    private val servers = mutableListOf<HttpServer>()

    /** A server named [name] answering each route with the status and body [answers] gives, else 404. */
    private fun server(name: String, answers: Map<String, Pair<Int, String>>): String {
        // Port 0 takes any free port; the returned site uses the port the server actually got.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { ex ->
            val route = ex.requestURI.path.substringAfter("/ef-tv/v1/")
            // The route is the path after the API prefix, for example
            // /wp-json/ef-tv/v1/auth/captcha records auth/captcha.
            asked += "$name $route"
            val (status, body) = answers[route] ?: (404 to """{"code":"rest_no_route","message":"-"}""")
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        servers += http.apply { start() }
        return "http://127.0.0.1:${http.address.port}"
    }

    /** The client with [first] active and [second] discovered; the built-in host (the stub) comes last. */
    private fun client(first: String, second: String): Pair<ApiClient, ServerStore> {
        // Clearing the stored servers keeps one test's choices out of the next.
        app.getSharedPreferences("ef_tv_servers", Context.MODE_PRIVATE).edit().clear().commit()
        val store = ServerStore(app).apply { merge(listOf(second)); select(first) }
        return ApiClient(store, app) to store
    }

    /**
     * Stops every server a test started so none outlives it.
     */
    @After
    fun stop() = servers.forEach { it.stop(0) }

    @Test
    fun tokenRefusalsAndMissingRoutesFallThroughToTheNextServer() {
        val refused = 401 to """{"code":"invalid_token","message":"refused"}"""
        // Both refuse the token with 401, so the client tries A, then B, and throws an
        // ApiException carrying 401.
        val (api) = client(server("A", mapOf("me" to refused)), server("B", mapOf("me" to refused)))
        val error = assertThrows(ApiException::class.java) { runBlocking { api.me("old-token") } }
        assertEquals(401, error.statusCode)
        assertEquals(listOf("A me", "B me"), asked.toList())

        val second = server("D", mapOf("config" to (200 to """{"pairing_url":"https://d.example/activate"}""")))
        // C has no routes and answers config with 404, so the call goes on to D. The store then
        // reports D as active, so the server that answered becomes the one used.
        val (next, store) = client(server("C", emptyMap()), second)
        assertEquals("https://d.example/activate", runBlocking { next.config() }.pairingUrl)
        assertEquals(second, store.activeSite())
    }

    @Test
    fun aClientErrorWithoutTokenStopsAtOnceAnd202IsAcceptedOnlyForThePoll() {
        val pending = 202 to """{"status":"authorization_pending","retry_after":7}"""
        // The 400 on captcha ends that call at A because no token is involved. The poll's 202
        // parses as Pending with its retry_after of 7. The same 202 on config counts as a failure
        // and sends the call on to B.
        val first = server("A", mapOf("auth/captcha" to (400 to """{"code":"bad","message":"no"}"""), "auth/device/poll" to pending, "config" to pending))
        val (api, _) = client(first, server("B", mapOf("config" to (200 to "{}"))))
        val error = assertThrows(ApiException::class.java) { runBlocking { api.captcha() } }
        assertEquals(400 to "bad", error.statusCode to error.code)
        assertEquals(PairingPoll.Pending(7), runBlocking { api.pollPairing("device") })
        runBlocking { api.config() }
        assertEquals(listOf("A auth/captcha", "A auth/device/poll", "A config", "B config"), asked.toList())
    }
}
