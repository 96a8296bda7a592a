package ir.valvonix.tv

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.media3.datasource.cache.SimpleCache
import ir.valvonix.tv.data.entitlementCheckedAgo
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.download.PublicDownloadStore
import ir.valvonix.tv.stubs.DownloadsMediaStore
import ir.valvonix.tv.stubs.StartedServices
import java.io.File
import java.util.concurrent.Semaphore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DownloadsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val clip = File("stubs/host/data/media/clip.mp4").readBytes()

    @After
    fun stopServices() = StartedServices.stop()

    private fun press(description: String) {
        waitFor("\"$description\"") { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription(description))[0].performClick()
        compose.waitForIdle()
        StartedServices.run()
    }

    /** Opens episode 1's 480p download choice of a series, as a paid user. */
    private fun chooseDownload(where: String) {
        subscribe()
        signIn()
        tap("شفق شمالی")
        waitFor("the detail") { !state.busy && state.detail?.card?.id == 202L }
        tap("⬇ دانلود")
        // A tap scrolls only the quality row, so the row is first brought into the page's view.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("دانلود 480p"))).performScrollTo()
        tap("دانلود 480p")
        tap(where)
    }

    /** Waits while the screen's clock runs too: public rows and the player's bar are polled on it. */
    private fun waitTicking(what: String, done: () -> Boolean) = waitFor(what) {
        compose.mainClock.advanceTimeBy(1_000)
        done()
    }

    private fun waitForRow(text: String, count: Int = 1) =
        waitTicking("a row showing \"$text\"") { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size >= count }

    /** The percentage a row shows while its download runs. */
    private fun downloadingPercent(): Int? = compose.onAllNodes(hasText("در حال دانلود ", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        .firstNotNullOfOrNull { Regex("در حال دانلود (\\d+)٪").find(it.text)?.groupValues?.get(1)?.toInt() }

    private fun openDownloads() {
        tap("☰")
        tap("دانلودها")
    }

    /**
     * On a phone each start of the app is a new process; Robolectric keeps DownloadStore's object
     * from an earlier test's app, so it starts over here as it would in a new process.
     */
    private fun freshDownloadStore() {
        val fields = listOf("downloadManager", "downloadCache").map { DownloadStore::class.java.getDeclaredField(it).apply { isAccessible = true } }
        (fields[1].get(null) as SimpleCache).release()
        fields.forEach { it.set(null, null) }
        DownloadStore.initialize(app)
    }

    @Test
    fun anOfflineDownloadPausesResumesPlaysFromTheCacheOnlyWithinTheWindowAndIsRemoved() {
        StartedServices.online()
        freshDownloadStore()
        chooseDownload("دانلود آفلاین در برنامه")
        waitFor("the queue notice") { state.message == "دانلود به صف اضافه شد." }
        openDownloads()
        // The subscription lapses: the server refuses the media and Media3 keeps retrying.
        server.billing = { 0L }
        StartedServices.run()
        press("توقف")
        waitForRow("متوقف\u200cشده")
        // The media now comes a tenth at a time, and the row's percentage rises with each before the end.
        val gate = Semaphore(0).also { server.videoGate = it }
        subscribe()
        press("ادامه")
        var shown = 0
        repeat(2) {
            val before = shown
            gate.release()
            waitTicking("a percentage past $before") { (downloadingPercent() ?: -1).also { shown = it } in before + 1..99 }
        }
        gate.release(10)
        // The filter chip says it too.
        waitForRow("دانلودشده", 2)
        server.videoGate = null
        assertEquals(clip.size.toLong(), DownloadStore.downloads.value.single().bytesDownloaded)

        // Offline again: the server refuses the media, so whatever plays comes from the cache.
        server.billing = { 0L }
        entitlementCheckedAgo(app, 169 * 3_600_000L)
        tap("480p", substring = true)
        waitForText("پخش آفلاین به اشتراک فعال نیاز دارد", substring = true)
        entitlementCheckedAgo(app, 3_600_000L)
        tap("480p", substring = true)
        val played = SemanticsMatcher("played") { (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) > 0f }
        waitTicking("playback from the cache") { compose.onAllNodes(played).fetchSemanticsNodes().isNotEmpty() }

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        openDownloads()
        press("حذف")
        waitFor("the removal") { DownloadStore.downloads.value.isEmpty() && !shows("دانلودهای آفلاین برنامه") }
    }

    @Test
    fun aPublicDownloadPausesStopsResumesCompletesOpensAndIsRemoved() {
        val media = DownloadsMediaStore.install()
        val uri = Uri.parse("content://media/external/downloads/1")
        chooseDownload("دانلود در پوشه دانلود")
        assertEquals("دانلود به پوشه دانلود اضافه شد.", ShadowToast.getTextOfLatestToast())
        openDownloads()
        waitForRow("در صف دانلود")
        // The media is refused until the subscription is back, so the pause meets no transfer.
        server.billing = { 0L }
        press("توقف")
        waitForRow("متوقف\u200cشده")
        press("لغو")
        waitForRow("دانلود لغو شد.")
        subscribe()
        press("ادامه")
        waitForRow("دانلودشده", 2)
        val row = PublicDownloadStore.list(app).single()
        assertEquals("${clip.size}/${clip.size} 100%", "${row.downloaded}/${row.total} ${row.percent}%")
        assertEquals(uri.toString(), row.localUri)
        assertArrayEquals(clip, media.files.getValue(uri).readBytes())

        press("پخش")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, uri, "video/mp4"), listOf(view.action, view.data, view.type))
        press("حذف")
        tap("حذف")
        StartedServices.run()
        waitFor("the removal") { PublicDownloadStore.list(app).isEmpty() && shows("دانلودی وجود ندارد.") }
        assertEquals(emptyMap<Uri, File>(), media.files)
    }
}
