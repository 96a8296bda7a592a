package ir.valvonix.tv

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import ir.valvonix.tv.data.WatchProgress
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.media3.ui.R as Media3

private fun View.tree(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).tree() } } ?: emptySequence())

/** The PlayerView on screen, if the player is open. */
val AppTest.playerView: PlayerView? get() = compose.activity.window.decorView.tree().filterIsInstance<PlayerView>().firstOrNull()
val AppTest.player: Player get() = playerView!!.player!!
val AppTest.playingUrl: String get() = player.currentMediaItem!!.localConfiguration!!.uri.toString()

/** The PlayerView's controls with this description, shown or in its overflow row. */
fun AppTest.controls(description: String) = playerView!!.tree().filter { it.contentDescription == description }.toList()

fun AppTest.savedProgress(postId: Long): List<WatchProgress> =
    runBlocking { (compose.activity.application as ValvoNixApplication).repository.progress(postId) }

/** Positions read here and those saved from the player's last report differ by a few ms. */
fun near(a: Long, b: Long) = abs(a - b) < 50

/** Clicks the control showing [text] through its click action: the bottom bar may cover it. */
fun AppTest.press(text: String) {
    node(text).performSemanticsAction(SemanticsActions.OnClick)
    compose.waitForIdle()
}

fun AppTest.open(title: String, id: Long) {
    tap(title)
    waitFor("the detail") { !state.busy && state.detail?.card?.id == id }
}

fun AppTest.playing(pastMs: Long = 300, timeoutMs: Long = 20_000) =
    waitFor("playback", timeoutMs) { playerView != null && player.isPlaying && player.currentPosition > pastMs }

/** A paid user opens [title] and taps [quality]'s play button; it plays. */
fun AppTest.play(title: String, id: Long, quality: String = "پخش 720p") {
    subscribe()
    signIn()
    open(title, id)
    press(quality)
    playing()
}

class PlayerTest : AppTest() {
    private fun playPause() = playerView!!.findViewById<View>(Media3.id.exo_play_pause)!!.performClick()

    @Test
    fun aFilmPlaysChangesQualityInPlaceAndSavesItsProgressOnPauseAndOnExit() {
        play("شب‌های سئول", 111)
        assertTrue(playingUrl.contains("/111/subtitled-720p.mp4"))
        // Google Cast can't start on this host: no Cast button, and playback goes on.
        assertTrue(controls("پخش با Google Cast").isEmpty())

        controls("تغییر کیفیت پخش").single().performClick()
        val before = player.currentPosition
        tap("1080p")
        waitFor("1080p") { playingUrl.contains("subtitled-1080p") && player.isPlaying }
        assertTrue(player.currentPosition >= before)
        assertFalse(shows("کیفیت پخش"))
        playing(before + 300)

        playPause()
        val paused = player.currentPosition
        waitFor("the pause saved") { savedProgress(111).firstOrNull()?.positionMs?.let { near(it, paused) } == true }
        // The clip lasts 2.5 s: back to its start, so it can't end before the exit on a slow machine.
        player.seekTo(0)
        playPause()
        playing()
        val left = player.currentPosition
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the detail again") { playerView == null && state.detail?.card?.id == 111L }
        // The video runs on in real time while the test's clock waits: the exit saves about at left, in place of the pause's save.
        waitFor("the exit saved") { savedProgress(111).single().positionMs.let { it >= left - 100 && !near(it, paused) } }
        val saved = savedProgress(111).single()
        assertEquals(listOf(2_500L, 2L, 0L), listOf(saved.durationMs, saved.versionNo.toLong(), saved.seasonNo.toLong()))
        assertFalse(saved.completed)
    }

    @Test
    fun aFinishedEpisodeIsSavedCompletedAndTheNextOneFollowsAfterTheCountdown() {
        play("شفق شمالی", 202)
        assertTrue(playingUrl.contains("/202/s1e1-dubbed-720p.mp4"))
        waitFor("the next-episode offer", 60_000) { shows("رفتن به قسمت بعدی") }
        // The player's clock runs the countdown: 10 seconds, then episode 2 of the same version and quality.
        node("تا 10 ثانیه", substring = true)
        compose.mainClock.advanceTimeBy(1_200)
        node("تا 9 ثانیه", substring = true)
        waitFor("the finished episode saved") { savedProgress(202).any { it.episodeKey == "s1e1" && it.completed } }
        assertEquals(2_500L, savedProgress(202).single { it.episodeKey == "s1e1" }.positionMs)
        compose.mainClock.advanceTimeBy(9_000)
        waitFor("episode 2") { playingUrl.contains("/202/s1e2-dubbed-720p.mp4") && player.isPlaying }
        assertFalse(shows("رفتن به قسمت بعدی"))
    }

    @Test
    fun aSavedFilmResumesWhereItStoppedAndAFinishedOneRestartsWithItsProgressReset() {
        subscribe()
        signIn()
        tap("مشاهده")
        waitFor("the featured title") { !state.busy && state.detail?.card?.id == 106L }
        press("پخش 720p")
        node("از 0:01 ادامه می‌دهید یا از ابتدا؟")
        compose.onNode(hasText("ادامه پخش") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        playing(0)
        assertTrue(player.currentPosition in 1_250..1_750)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the detail again") { playerView == null }

        tap("خانه")
        tap("ادامه از 100٪")
        waitFor("the finished title") { !state.busy && state.detail?.card?.id == 103L }
        press("پخش 720p")
        node("این مورد تا پایان دیده شده است.")
        press("از ابتدا")
        playing(0)
        assertTrue(player.currentPosition < 500)
        // The first save after the restart resets the finished mark at the server.
        waitFor("the reset") { savedProgress(103).single().let { !it.completed && it.positionMs < 1_000 } }
    }

    @Test
    fun withoutASubscriptionPlaybackStaysLocked() {
        signIn()
        tap("ادامه از 50٪")
        waitFor("the refusal") { !state.busy && state.error != null }
        open("شفق شمالی", 202)
        node("برای تماشای این عنوان اشتراک فعال لازم است.")
        for (text in listOf("▶  پخش آنلاین", "پخش 720p", "↗  پخش با پلیر دیگر")) assertFalse(text, shows(text))
        assertNull(playerView)
    }
}
