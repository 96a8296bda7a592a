/*
 * Tests the app shell: the timed content refresh that is held off during playback, the exit prompt
 * at the root, and the bottom bar. The refresh test records watch progress straight through the
 * panel API. It then advances the main looper's clock and watches for that title in the
 * continue-watching list. The bar test checks which destination is selected on each page and which
 * pages mark which destination.
 */
package ir.valvonix.tv

import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import ir.valvonix.tv.ui.MainPage
import ir.valvonix.tv.ui.MobileDestination
import ir.valvonix.tv.ui.PanelApi
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShellTest : AppTest() {
    /** Advances the main looper's clock, then lets any request that started finish. */
    private fun after(minutes: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
        var steps = 0
        // The condition is false for the first 40 checks, so waitFor goes round at least 40 times
        // before returning.
        waitFor("a while") { ++steps > 40 }
    }

    @Test
    fun contentRefreshesEveryFifteenMinutesWhileNotPlayingAndBackAtTheRootAsksToExit() {
        signIn()
        val watched = JSONObject().put("post_id", 104).put("item_type", "film").put("version_no", 1)
            .put("position_ms", 600).put("duration_ms", 2500)
        // The progress is saved server-side, not through the UI, so title 104 shows in continue
        // items only once the app reloads its content.
        runBlocking { PanelApi(server.site, state.session!!.token).call("progress", "POST", watched) }
        fun refreshed() = state.continueItems.any { it.id == 104L }
        // Fifteen minutes of playback give no refresh, and 14 more after it stops still give none.
        // The wait therefore counts again from when playback ends, and the fifteenth minute brings
        // the refresh.
        viewModel.setPlaybackActive(true)
        after(15)
        assertFalse(refreshed())
        viewModel.setPlaybackActive(false)
        after(14)
        assertFalse(refreshed())
        after(1)
        waitFor("the refresh") { refreshed() }

        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitForText("آیا می\u200cخواهید از برنامه خارج شوید؟")
        tap("خروج")
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun bottomBarDestinationsOpenAndMarkTheirPages() {
        // Before sign-in, opening categories from settings leaves the page on home instead of
        // browse.
        waitFor("a device code") { state.pairing != null }
        viewModel.showSettings()
        MobileDestination.CATEGORIES.open(viewModel)
        assertEquals(MainPage.HOME, state.page)
        signIn()
        tap("دسته‌بندی")
        waitFor("the first tab") { state.page == MainPage.BROWSE && state.browse?.key == state.tabs.first().key && !state.busy }
        compose.onNode(hasText("دسته‌بندی") and isSelectable()).assertIsSelected()
        tap("لیست تماشا")
        waitFor("the watchlist") { state.page == MainPage.WATCHLIST }
        compose.onNode(hasText("لیست تماشا") and isSelectable()).assertIsSelected()
        // Each page maps to the destinations whose matches() accepts it, and pages with none are
        // dropped. The expected map therefore also proves that no other page marks any destination
        // and that each marked page marks exactly one.
        val marked = MainPage.entries.associateWith { page -> MobileDestination.entries.filter { it.matches(page) } }
            .filterValues { it.isNotEmpty() }
        assertEquals(
            mapOf(
                MainPage.HOME to listOf(MobileDestination.HOME), MainPage.DETAIL to listOf(MobileDestination.HOME),
                MainPage.WATCHLIST to listOf(MobileDestination.WATCHLIST), MainPage.BROWSE to listOf(MobileDestination.CATEGORIES),
                MainPage.PROFILE to listOf(MobileDestination.PROFILE),
            ),
            marked,
        )
    }
}
