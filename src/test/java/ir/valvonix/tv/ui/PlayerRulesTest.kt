/*
 * Tests the player's rules on a fixed series, then the saving path. Neighbour-episode selection,
 * progressPercent and PlaybackProgressTracker run without Robolectric. ProgressSaveTest drives
 * persist with a proxy ExoPlayer, then MainViewModel.saveProgress against the stub server, reusing
 * PlayerRulesTest's at and progress to build selections and stored progress.
 */
package ir.valvonix.tv.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import ir.valvonix.tv.ValvoNixApplication
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackPayload
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.data.WatchProgress
import ir.valvonix.tv.stubs.StubHost
import ir.valvonix.tv.stubs.StubHostRunner
import ir.valvonix.tv.waitOnMainLooper
import ir.valvonix.tv.ui.PlaybackProgressTracker.Snapshot
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

class PlayerRulesTest {
    private fun version(number: Int, kind: String, available: Boolean = true, qualities: List<String> = listOf("480p", "720p", "1080p")) =
        MediaVariant(number, kind, kind, kind, emptyList(), emptyList(), false, "fa", "none", "", null, qualities.map { MediaQuality(it, it, "", "https://m/$it") }, available, true)
    private val dubbed = version(1, "dubbed")
    private val subbed = version(2, "subtitled")
    private fun episode(s: Int, e: Int, vararg versions: MediaVariant) = Episode(e, "قسمت $e", "", versions.toList(), false, "s${s}e$e", e)
    /**
     * Season 1 episode 2 has its dubbed version unavailable, season 2 has no episodes, and season
     * 3's only episode is dubbed in 480p alone, so each neighbour rule meets one gap.
     */
    private val seasons = listOf(
        Season(1, "فصل 1", listOf(episode(1, 1, dubbed, subbed), episode(1, 2, version(1, "dubbed", available = false), subbed))),
        Season(2, "فصل 2", emptyList()),
        Season(3, "فصل 3", listOf(episode(3, 1, version(1, "dubbed", qualities = listOf("480p"))))),
    )
    private val detail = ContentDetail(ContentCard(9, "سریال", "series", "", "", "", "", "", false, true), "", "", true, null, PlaybackPayload("series", true, emptyList(), seasons), false)
    /**
     * Picks the second quality (720p for the default versions) and starts at 700 ms, so a 0 in a
     * result shows that the neighbour starts from the beginning.
     */
    fun at(s: Int, e: Int, v: MediaVariant = dubbed) = seasons.first { it.number == s }.let { PlaybackSelection(detail, it, it.episodes[e - 1], v, v.qualities[1], 700) }
    private fun PlaybackSelection?.where() = this?.run { "s${seasonNo}e$episodeNo ${variant.kind} ${quality.quality} $startPositionMs" }
    fun progress(position: Long, duration: Long, completed: Boolean = false, percent: Float = 0f, version: Int = 1) =
        WatchProgress(9, "series", 1, 1, version, position, duration, percent, completed, "s1e1")

    @Test
    fun neighbourEpisodesSkipEmptySeasonsKeepTheVersionKindAndTakeTheQualityByPriority() {
        // The next episode lacks the dubbed version, so the first available one plays, from the start.
        assertEquals("s1e2 subtitled 1080p 0", nextEpisodeSelection(at(1, 1), listOf("1080", "480")).where())
        // Season 2 is empty; no wanted quality exists, so the first listed one is taken.
        assertEquals("s3e1 dubbed 480p 0", nextEpisodeSelection(at(1, 2, subbed), listOf("2160")).where())
        // Going back from s3e1 passes the empty season 2 to reach s1e2, whose dubbed version is
        // unavailable, so subtitled plays in the wanted 720p.
        assertEquals("s1e2 subtitled 720p 0", previousEpisodeSelection(at(3, 1), listOf("720")).where())
        assertNull(nextEpisodeSelection(at(3, 1), listOf("720")))
        assertNull(previousEpisodeSelection(at(1, 1), listOf("720")))
    }

    @Test
    fun progressPercentPrefersTheFinishedMarkThenPositionThenTheStoredPercent() {
        // Worked cases: no progress gives 0, and a finished mark gives 100 though only 100 of
        // 2,500 ms were seen. 2,499 of 2,500 is 99.96 and gives 99, so the share is cut down, not
        // rounded. A position past the duration gives 100, and with duration 0 the stored 40.7
        // gives 40.
        assertEquals(
            listOf(0, 100, 99, 100, 40),
            listOf(null, progress(100, 2_500, completed = true), progress(2_499, 2_500), progress(3_000, 2_500), progress(0, 0, percent = 40.7f)).map(::progressPercent),
        )
    }

    @Test
    fun theTrackerClampsKeepsTheFinishedMarkPerKeyAndSavesEachReplayStartOnce() {
        val tracker = PlaybackProgressTracker()
        // With an unknown duration nothing is captured, and even ended = true sets no finished
        // mark.
        assertNull(tracker.capture("a", 500, C.TIME_UNSET, true))
        assertFalse(tracker.isCompleted("a"))
        // -20 is raised to 0 and 2,600 is cut to the 2,500 duration. Once a key has ended, a later
        // capture at 100 keeps completed true.
        assertEquals(Snapshot(0, 2_500, false), tracker.capture("a", -20, 2_500, false))
        assertEquals(Snapshot(2_500, 2_500, true), tracker.capture("a", 2_600, 2_500, true))
        assertEquals(Snapshot(100, 2_500, true), tracker.capture("a", 100, 2_500, false))
        assertEquals(true to false, tracker.isCompleted("a") to tracker.isCompleted("b"))
        // A blank reset id is never saved. r1 is saved the first time only, r2 is saved as new,
        // and r1 is saved again for key b, so the ids are kept per key.
        assertEquals(
            listOf(false, true, false, true, true),
            listOf("a" to "", "a" to "r1", "a" to "r1", "a" to "r2", "b" to "r1").map { (key, reset) -> tracker.shouldSaveReplayStart(key, reset) },
        )
    }
}

/** What the player saves and what the view model sends of it to the stub server. */
@RunWith(StubHostRunner::class)
class ProgressSaveTest {
    private val app = ApplicationProvider.getApplicationContext<ValvoNixApplication>()
    private val rules = PlayerRulesTest()

    @Test
    fun persistSavesOnlyTheLoadedItemKeepsAFinishedMarkAndDropsItAfterAReset() {
        val positions = mutableMapOf<String, Long>()
        fun saved(selection: PlaybackSelection, stored: List<WatchProgress> = emptyList(), loaded: String = progressKey(selection), duration: Long = 2_500, ended: Boolean = false): String? {
            val sent = mutableListOf<String>()
            // Only the two position calls are answered. Any other method returns null, which the
            // proxy turns into a NullPointerException for a primitive return type, so persist must
            // call no other method that returns a primitive.
            val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { _, method, _ ->
                when (method.name) { "getCurrentPosition" -> 900L; "getDuration" -> duration; else -> null }
            } as ExoPlayer
            persist(mutableStateOf(selection), PlayerRequest(selection, stored), PlaybackProgressTracker(), player, positions, { _, p, d, c -> sent += "$p/$d $c" }, mutableStateOf(loaded), ended)
            return sent.singleOrNull()
        }
        val playing = rules.at(1, 1)
        assertEquals("900/2500 false", saved(playing))
        assertEquals(900L, positions[progressKey(playing)])
        // A loaded key other than the selection's own key stops the save.
        assertNull(saved(playing, loaded = ""))
        assertNull(saved(playing, duration = C.TIME_UNSET))
        assertEquals("900/2500 true", saved(playing, ended = true))
        val finished = listOf(rules.progress(2_500, 2_500, completed = true))
        // A stored finished mark for the same version keeps completed true at 900 of 2,500. For
        // version 2 the mark does not count, and a progressResetId drops it.
        assertEquals("900/2500 true", saved(playing, finished))
        assertEquals("900/2500 false", saved(playing, finished.map { it.copy(versionNo = 2) }))
        assertEquals("900/2500 false", saved(playing.copy(progressResetId = "r1"), finished))
    }

    @Test
    fun nearlyFinishedCountsAsFinishedAndAResetGoesToTheServerOncePerRestart() {
        StubHost.server.billing = { System.currentTimeMillis() + 86_400_000L }
        val vm = MainViewModel(app.repository, app.launcherChannels, app.getSharedPreferences("ef_playback_preferences", Context.MODE_PRIVATE))
        waitOnMainLooper("a device code") { vm.state.value.pairing != null }
        check(StubHost.server.approveDevice(vm.state.value.pairing!!.userCode, "sara", "sara-1234") == null)
        waitOnMainLooper("the session") { vm.state.value.session != null }
        val detail = runBlocking { app.repository.details(110) }
        val film = detail.playback!!.variants.first().let { PlaybackSelection(detail, null, null, it, it.qualities.first()) }
        val restart = film.copy(progressResetId = "r1")
        // Each save is awaited by polling the server's stored progress for 110 until its position
        // and finished mark equal expected.
        fun saves(selection: PlaybackSelection, position: Long, ended: Boolean, expected: Pair<Long, Boolean>) {
            vm.saveProgress(selection, position, 2_500, ended)
            waitOnMainLooper("$position saved") { runBlocking { app.repository.progress(110) }.single().let { it.positionMs to it.completed } == expected }
        }
        // 2,400 of 2,500 is 96%, and it is stored as finished at the full 2,500.
        saves(film, 2_400, false, 2_500L to true)
        saves(restart, 100, false, 100L to false)
        saves(restart, 2_500, true, 2_500L to true)
        // The reset was accepted once; later saves of this restart don't undo the new finish.
        saves(restart, 300, false, 300L to true)
    }
}
