package ir.valvonix.tv

import android.content.Intent
import android.media.tv.TvContract.Channels
import android.media.tv.TvContract.PreviewPrograms
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import ir.valvonix.tv.stubs.StubHost
import ir.valvonix.tv.stubs.StubHostRunner
import ir.valvonix.tv.ui.MainPage
import ir.valvonix.tv.ui.MainViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

class LauncherLinksTest : AppTest() {
    private fun links(key: String): List<String> {
        // The channel is found by its internal provider id, valvonix- plus the key. first throws
        // if no such channel exists yet.
        val channel = StubHost.tvProvider.channels().first { it.getAsString(Channels.COLUMN_INTERNAL_PROVIDER_ID) == "valvonix-$key" }
        // Each preview program's intent URI, in the order the provider returns them.
        return StubHost.tvProvider.programs(channel.getAsLong(Channels._ID)).map { it.getAsString(PreviewPrograms.COLUMN_INTENT_URI) }
    }

    // A link to the running singleTask activity arrives as a new intent. The launch intent is put
    // back afterwards, as ActivityScenario finds its activity by it when the test ends.
    private fun open(uri: String) {
        val launch = compose.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link(uri))
        compose.activity.intent = launch
        compose.waitForIdle()
    }

    @Test
    fun homeFillsTheChannelsTheirLinksOpenTheAppAndLogoutEmptiesThem() {
        subscribe()
        signIn()
        // The channels are filled only after home loads. Until then links can throw because the
        // channel is missing, which runCatching counts as not ready.
        waitFor("the channels") { runCatching { links("foreign_series").isNotEmpty() }.getOrDefault(false) }
        // Continue links point to resume/ plus the id, in the same order as the continue items.
        assertEquals(state.continueItems.map { "valvonix://resume/${it.id}" }, links("continue"))
        // The suggestions channel mirrors the first home row, with content/ links.
        assertEquals(state.homeRows.first().items.map { "valvonix://content/${it.id}" }, links("suggestions"))

        open("valvonix://content/101")
        waitFor("its detail") { !state.busy && state.page == MainPage.DETAIL && state.detail?.card?.id == 101L }
        waitForText("باغ انار")
        open("valvonix://home")
        waitFor("home") { state.page == MainPage.HOME }
        open("valvonix://resume/106")
        waitFor("the player") { !shows("لیست تماشا") && shows("ستاره دور", substring = true) }

        viewModel.logout()
        // Waits for the session to clear and for both channels to be emptied, since the two can
        // finish at different times.
        waitFor("the channels emptied") { state.session == null && listOf("continue", "suggestions").all { links(it).isEmpty() } }
    }
}

/** A link that starts the app waits for the sign-in, then opens its title, once. */
@RunWith(StubHostRunner::class)
class LauncherLaunchTest {
    @Test
    fun aResumeLinkAtLaunchOpensAfterSignIn() {
        // Paid until 86,400,000 ms from now, that is 24 hours.
        StubHost.server.billing = { System.currentTimeMillis() + 86_400_000L }
        // setup() creates, starts and resumes the activity with the resume link as its launch
        // intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, link("valvonix://resume/110")).setup()
        val vm = ViewModelProvider(activity.get())[MainViewModel::class.java]
        // There is no compose rule here, so waiting runs the main looper directly and reports the
        // view model's state on timeout.
        fun waitFor(what: String, done: () -> Boolean) = waitOnMainLooper(what, { vm.state.value }, done)
        waitFor("a device code") { vm.state.value.pairing != null }
        check(StubHost.server.approveDevice(vm.state.value.pairing!!.userCode, "sara", "sara-1234") == null)
        // 110 was watched to 96%, so the link opens its detail rather than the player.
        waitFor("its detail") { !vm.state.value.busy && vm.state.value.detail?.card?.id == 110L }
        assertEquals(MainPage.DETAIL, vm.state.value.page)
        assertEquals("آخرین قسمت تا پایان دیده شده است (۱۰۰٪).", vm.state.value.message)

        // The user goes home; the activity is then made again, and its link stays handled.
        vm.goHome()
        activity.recreate()
        // The same view model survives the recreation, so the record that the link was handled is
        // kept.
        assertSame(vm, ViewModelProvider(activity.get())[MainViewModel::class.java])
        // One second of the looper's clock gives any handling of the relaunch a chance to run
        // before the page is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("the app idle") { !vm.state.value.busy }
        // Still home, so the launch link was not opened a second time.
        assertEquals(MainPage.HOME, vm.state.value.page)
    }
}
