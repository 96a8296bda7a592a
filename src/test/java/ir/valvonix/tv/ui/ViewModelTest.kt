/*
 * Drives MainViewModel with the app's repository against the stub server and polls its state on
 * the main looper. signIn makes a new view model, waits for a pairing code, approves it on the
 * server and waits for the home rows. The tests then check where continue-watching leads and at
 * which quality it resumes, and how browse paging and filters behave.
 */
package ir.valvonix.tv.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.valvonix.tv.ValvoNixApplication
import ir.valvonix.tv.stubs.StubHost
import ir.valvonix.tv.stubs.StubHostRunner
import ir.valvonix.tv.waitOnMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The view model on the app's own repository and the stub server, with no screen. */
@RunWith(StubHostRunner::class)
class ViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<ValvoNixApplication>()
    /**
     * The same preference file the view model is given, so the test can set the quality choices it
     * reads.
     */
    private val prefs = app.getSharedPreferences("ef_playback_preferences", Context.MODE_PRIVATE)
    private lateinit var vm: MainViewModel
    private val state get() = vm.state.value

    private fun waitFor(what: String, done: () -> Boolean) = waitOnMainLooper(what, { state }, done)

    /**
     * A request counts as done once busy is false again.
     */
    private fun idle() = waitFor("the request") { !state.busy }

    private fun signIn() {
        vm = MainViewModel(app.repository, app.launcherChannels, prefs)
        waitFor("a device code") { state.pairing != null }
        check(StubHost.server.approveDevice(state.pairing!!.userCode, "sara", "sara-1234") == null)
        waitFor("home") { state.session != null && !state.busy && state.homeRows.isNotEmpty() }
    }

    @Test
    fun continueWatchingOpensFinishedItemsAndResumesOthersInThePreferredQuality() {
        StubHost.server.billing = { System.currentTimeMillis() + 86_400_000L }
        signIn()
        val cards = state.continueItems.associateBy { it.id }
        // 110 stopped at 96%, 103 is marked completed: both open the detail page.
        for (id in listOf(110L, 103L)) {
            // Going home first means the detail page must come from this continueWatching call.
            vm.goHome()
            vm.continueWatching(cards.getValue(id))
            idle()
            assertEquals(MainPage.DETAIL, state.page)
            assertEquals(id, state.detail?.card?.id)
            assertNull(state.resumeSelection)
        }
        fun resumedQuality(): String? {
            vm.continueWatching(cards.getValue(106))
            idle()
            // The selection is consumed after reading, so the next call starts without it.
            return state.resumeSelection?.quality?.quality.also { vm.consumeResumeSelection() }
        }
        // With no quality_1 preference, 106 resumes at 720p.
        assertEquals("720p", resumedQuality())
        prefs.edit().putString("quality_1", "1080").commit()
        assertEquals("1080p", resumedQuality())
        // A first choice the title lacks falls to the second slot (480).
        prefs.edit().putString("quality_1", "2160").commit()
        assertEquals("480p", resumedQuality())
    }

    @Test
    fun browsePagesStayInRangeAndANewTabOrRowDropsTheFilters() {
        signIn()
        val films = state.tabs.first { it.key == "films" }
        vm.openTab(films)
        idle()
        assertEquals(1 to 2, state.browse!!.page to state.browse!!.pages)
        // Page 3 of 2 and page 0 are refused without a request, so busy stays false, while page 2
        // starts a request at once.
        vm.browsePage(3)
        assertFalse(state.busy)
        vm.browsePage(2)
        assertTrue(state.busy)
        idle()
        assertEquals(2, state.browse!!.page)
        vm.browsePage(0)
        assertFalse(state.busy)

        // Drama narrows the films to one page; a newly opened row or tab pages through all of them.
        for (reopen in listOf({ vm.openRow(state.homeRows.first { it.key == "films" }) }, { vm.openTab(films) })) {
            vm.filterBrowse("drama", "", 0f, "")
            idle()
            assertEquals(1, state.browse!!.pages)
            reopen()
            idle()
            vm.browsePage(2)
            idle()
            assertEquals(2 to 4, state.browse!!.page to state.browse!!.items.size)
        }
    }
}
