/*
 * Checks the download layer against the stub host: the percent of a PublicDownload, the JSON form
 * of DownloadMetadata, DownloadService resuming a paused row from its partial file and failing a
 * row whose address gives 404, and DownloadStore.add surviving a subtitle address that is no URL.
 * The resume test writes rows straight into PublicDownloadStore's preferences and polls them until
 * both reach a final status.
 */
package ir.valvonix.tv.download

import android.app.DownloadManager.STATUS_FAILED
import android.app.DownloadManager.STATUS_PAUSED
import android.app.DownloadManager.STATUS_PENDING
import android.app.DownloadManager.STATUS_SUCCESSFUL
import android.net.Uri
import android.os.Looper
import ir.valvonix.tv.stubs.DownloadsMediaStore
import ir.valvonix.tv.stubs.StartedServices
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.DownloadMetadata
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.stubs.StubHost
import ir.valvonix.tv.stubs.StubHostRunner
import ir.valvonix.tv.waitOnMainLooper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(StubHostRunner::class)
class DownloadRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopServices() = StartedServices.stop()

    @Test
    fun percentIsZeroWhileTheTotalIsUnknownElseTheShareDone() {
        // Only downloaded and total vary. With total 0 the share is unknown, so 150 bytes gives 0,
        // and 150 of 200 gives 75.
        fun percent(downloaded: Long, total: Long) = PublicDownload(1, "", "", "", "", "", "", 0, downloaded, total, "", 0, "").percent
        assertEquals(listOf(0, 75, 100), listOf(percent(150, 0), percent(150, 200), percent(200, 200)))
    }

    @Test
    fun metadataSurvivesJsonAndOnlyItsKeysAreRequired() {
        val metadata = DownloadMetadata("7_42_1_3_2_720p", 7, 42, "t", "s", "p", "series", 1, 3, 2, "v", "720p", "http://h/v.mp4", "video/mp4", "http://h/s.srt", "srt", "/f/s.srt")
        // The round trip goes through a JSON string, so every field must survive being written
        // out, not only the object in memory.
        assertEquals(metadata, DownloadMetadata.fromJson(JSONObject(metadata.toJson().toString())))
        val bare = JSONObject("""{"id":"a","user_id":7,"post_id":42,"video_url":"http://h/v.mp4"}""")
        assertEquals(DownloadMetadata("a", 7, 42, "", "", "", "", 0, 0, 0, "", "", "http://h/v.mp4", "", "", "", ""), DownloadMetadata.fromJson(bare))
        // apply removes video_url from bare itself, and without that key fromJson must throw.
        assertThrows(JSONException::class.java) { DownloadMetadata.fromJson(bare.apply { remove("video_url") }) }
    }

    @Test
    fun aResumeContinuesFromThePartialFileByRangeAndAServerErrorFailsTheRow() {
        val media = DownloadsMediaStore.install()
        // The path is relative to the working directory, so the test must run from the project
        // root.
        val apk = File("stubs/host/data/media/valvonix-update.apk").readBytes()
        fun row(id: Long, path: String, status: Int) =
            JSONObject().put("id", id).put("url", StubHost.server.site + path).put("file", "f$id").put("status", status)
        // Two rows go straight into the store's preferences: row 1 is paused on an APK the stub
        // server has, and row 2 is pending on a file it lacks.
        app.getSharedPreferences(PublicDownloadStore.PREFS, 0).edit().putString(
            PublicDownloadStore.ITEMS,
            JSONArray().put(row(1, "/media/valvonix-update.apk", STATUS_PAUSED)).put(row(2, "/media/missing.mp4", STATUS_PENDING)).toString(),
        ).commit()
        // The paused transfer had written 40 bytes, marked so that starting over from zero would show.
        val marked = ByteArray(40) { 'x'.code.toByte() }
        // The partial file is named after row id 1 in the cache directory, which is where the
        // resume is expected to find it.
        File(app.cacheDir, "ef-download-1.part").writeBytes(marked)
        DownloadService.start(app, DownloadService.ACTION_RESUME, 1)
        DownloadService.start(app, DownloadService.ACTION_START, 2)
        StartedServices.run()
        // Polls for up to 10 s, idling the main looper on each pass so work posted to it runs; the
        // failure message lists the rows.
        val deadline = System.currentTimeMillis() + 10_000
        fun rows() = PublicDownloadStore.list(app).associateBy { it.id }
        while (rows()[1]?.status != STATUS_SUCCESSFUL || rows()[2]?.status != STATUS_FAILED) {
            check(System.currentTimeMillis() < deadline) { "transfers: ${rows()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val done = rows().getValue(1)
        // Proof of the range request: the stored file must be the 40 marked bytes followed by the
        // APK from byte 40 on. A restart from 0 would put the APK's own first 40 bytes there.
        assertArrayEquals(marked + apk.copyOfRange(40, apk.size), media.files.getValue(Uri.parse(done.localUri)).readBytes())
        // total is the whole APK size, not the size of the part still to fetch.
        assertEquals(apk.size.toLong(), done.total)
        assertFalse(File(app.cacheDir, "ef-download-1.part").exists())
        assertEquals("HTTP 404", rows().getValue(2).error)
    }

    @Test
    fun aSubtitleAddressThatIsNoUrlIsSkippedWithoutEndingTheApp() {
        // On a phone an exception that nothing catches ends the app; here it is recorded.
        val crashes = mutableListOf<Throwable>()
        val phone = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            DownloadStore.initialize(app)
            // The subtitle address is relative and holds a space, so it cannot be read as a URL.
            val variant = MediaVariant(2, "subtitled", "", "subtitled", emptyList(), emptyList(), false, "fa", "soft", "subtitles/42 fa.srt", "srt",
                listOf(MediaQuality("480p", "480p", "", StubHost.server.site + "/media/v.mp4")), true, true)
            val detail = ContentDetail(ContentCard(42, "فیلم", "movie", "", "", "", "", "", false, true), "", "", true, null, null, false)
            DownloadStore.add(PlaybackSelection(detail, null, null, variant, variant.qualities[0]), 7)
            // get(null) reads scope as a static field, so the test depends on that private field's
            // name.
            val fetches = DownloadStore::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(null) as CoroutineScope
            // The fetch is over when the scope's job has no children left.
            waitOnMainLooper("the subtitle fetch") { fetches.coroutineContext.job.children.none() }
            assertEquals(emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(phone)
        }
    }
}
