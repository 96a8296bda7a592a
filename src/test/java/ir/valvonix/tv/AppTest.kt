package ir.valvonix.tv

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import ir.valvonix.tv.stubs.StubHost
import ir.valvonix.tv.stubs.StubHostRunner
import ir.valvonix.tv.stubs.StubServer
import ir.valvonix.tv.ui.MainUiState
import ir.valvonix.tv.ui.MainViewModel
import java.time.Duration
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * For tests with no screen: runs the main looper, 100 ms of its clock at a time, until [done]
 * holds; a timeout reports [state].
 */
fun waitOnMainLooper(what: String, state: () -> Any? = { null }, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; state: ${state()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/**
 * The app started from MainActivity against the stand-ins, driven as a user would: texts are
 * found and tapped on screen while the main looper's clock and the server run.
 */
@RunWith(StubHostRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val server: StubServer get() = StubHost.server

    val viewModel: MainViewModel
        get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    val state: MainUiState get() = viewModel.state.value

    /** Runs the main looper, 100 ms of its clock at a time, until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; state: $state" }
            Thread.sleep(10)
        }
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false) = waitFor("\"$text\"") { shows(text, substring) }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitForText(text, substring)
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    /** Scrolls the first scrollable list until it has composed [text]. */
    fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))

    fun tap(text: String, substring: Boolean = false) {
        node(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /**
     * Waits for a VIEW intent that the app hands to another app; the other activities it started,
     * such as the start's notification permission request, are passed over.
     */
    fun handedOff(): Intent {
        lateinit var intent: Intent
        waitFor("the hand-off") {
            generateSequence { shadowOf(compose.activity.application).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_VIEW }?.also { intent = it } != null
        }
        return intent
    }

    /** Signs in by device code, approving it on the server as the user would, and waits for home. */
    fun signIn(username: String = "sara", password: String = "sara-1234") {
        waitFor("a device code") { state.pairing != null }
        check(server.approveDevice(state.pairing!!.userCode, username, password) == null)
        waitFor("home") { state.session != null && !state.busy && state.homeRows.isNotEmpty() }
    }

    /** What billing would answer after a purchase: [username] is paid for 30 days. */
    fun subscribe(username: String = "sara") {
        val until = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000
        server.billing = { if (it == username) until else 0L }
    }
}
