package ir.valvonix.tv

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import ir.valvonix.tv.stubs.SharedStorage
import ir.valvonix.tv.stubs.StubHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HandOffTest : AppTest() {
    @Test
    fun theExternalPlayerGetsTheVideoAtItsPositionWithTheSubtitleInTheGrantedFolder() {
        val storage = SharedStorage.install()
        play("شب‌های سئول", 111)
        val url = playingUrl
        val position = player.currentPosition
        controls("ادامه پخش با پلیر دیگر").single().performClick()
        assertFalse(player.playWhenReady)

        // Once: the Subtitles folder is granted through the system's folder picker.
        node("مجوز زیرنویس MX Player")
        tap("دادن مجوز پوشه Subtitles")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri(SharedStorage.AUTHORITY, "primary:Subtitles")
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))

        val intent = handedOff()
        assertEquals(listOf("com.mxtech.videoplayer.ad", url, "video/mp4"), listOf(intent.`package`, intent.dataString, intent.type))
        assertTrue(near(position, intent.getIntExtra("position", -1).toLong()))
        val subtitle = File(storage.folder, "subtitled-720p.srt")
        assertEquals(File("stubs/host/data/media/sample.srt").readText(), subtitle.readText())
        val written = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Subtitles/subtitled-720p.srt")
        @Suppress("DEPRECATION")
        assertEquals(written, intent.getParcelableArrayExtra("subs")!!.single())

        // Later hand-offs go straight to the player.
        controls("ادامه پخش با پلیر دیگر").single().performClick()
        assertEquals(url, handedOff().dataString)
        assertFalse(shows("مجوز زیرنویس MX Player"))
    }

    @Test
    fun theTvButtonSendsTheVideoToTheChosenRendererAndPausesHere() {
        val renderer = StubHost.renderer
        play("شب‌های سئول", 111)
        val url = playingUrl
        // AppTest's compose rule resumes composition coroutines on the IO thread after
        // withContext(Dispatchers.IO), where a phone resumes them on the main thread; the dialog's
        // pause then comes from that thread, so the player is told to accept it.
        player.javaClass.getDeclaredMethod("setThrowsWhenUsingWrongThread", Boolean::class.java).apply { isAccessible = true }.invoke(player, false)
        controls("پخش روی تلویزیون Samsung یا LG").single().performClick()
        node("پخش روی تلویزیون")
        tap(renderer.friendlyName)
        waitFor("the renderer playing") { renderer.transportState == "PLAYING" && !shows("پخش روی تلویزیون") }
        assertEquals(listOf("SetAVTransportURI", "Play"), renderer.actions.map { it.name })
        assertEquals(url, renderer.actions[0].args["CurrentURI"])
        assertFalse(player.playWhenReady)
        // The TV could fetch the signed media URL it was given.
        waitFor("the TV's request") { renderer.mediaStatus == 206 }
    }
}
