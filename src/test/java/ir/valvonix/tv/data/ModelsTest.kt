/*
 * Tests model helpers: WatchProgress.matchesEpisode, and the JSON parsers' defaults for missing,
 * null, blank or wrongly typed fields. progress() and episode() build minimal values in which only
 * season, episode number, key and version vary.
 */
package ir.valvonix.tv.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ir.valvonix.tv.stubs.StubHostRunner

@RunWith(StubHostRunner::class)
class ModelsTest {
    private fun progress(season: Int, episode: Int, key: String = "", version: Int = 1) =
        WatchProgress(7, "series", season, episode, version, 10, 100, 10f, false, key)

    private fun episode(number: Int, key: String) = Episode(number, "e$number", "", emptyList(), false, key, number)

    @Test
    fun matchesEpisodeByKeyWhenBothHaveOneElseByNumber() {
        val season = Season(2, "s2", emptyList())
        // Both keys are present and equal, so it matches even though the saved episode 9 differs
        // from 3.
        assertTrue(progress(2, 9, "s2e3").matchesEpisode(season, episode(3, "s2e3")))
        // Both keys are present but differ, so equal numbers don't make it match.
        assertFalse(progress(2, 3, "s2e4").matchesEpisode(season, episode(3, "s2e3")))
        // Progress without a key falls back to season 2 and number 3, which match.
        assertTrue(progress(2, 3).matchesEpisode(season, episode(3, "s2e3")))
        // Neither side has a key, and season 1 against season 2 fails the number comparison.
        assertFalse(progress(1, 3).matchesEpisode(season, episode(3, "")))
        // A film has no season or episode: progress saved with 0 and 0 matches.
        assertTrue(progress(0, 0).matchesEpisode(null, null))
        // A version argument of 1 excludes progress saved for version 2, while null skips the
        // version check.
        assertFalse(progress(2, 3, version = 2).matchesEpisode(season, episode(3, ""), 1))
        assertTrue(progress(2, 3, version = 2).matchesEpisode(season, episode(3, ""), null))
    }

    @Test
    fun parsersFallBackToTheirDefaults() {
        // Null subscription fields and absent login_method and session_limit come back as device,
        // -1, -1 and null.
        val session = JSONObject("""{"access_token":"t","user":{"id":3,"subscription_remaining_days":null,"subscription_expires_at":null}}""").toAuthSession()
        assertEquals("device", session.loginMethod)
        assertEquals(-1, session.sessionLimit)
        assertEquals(-1, session.user.subscriptionRemainingDays)
        assertNull(session.user.subscriptionExpiresAt)
        // A missing user object yields a placeholder user with id 0 and inactive membership.
        val placeholder = JSONObject("""{"access_token":"t"}""").toAuthSession().user
        assertEquals(0L, placeholder.id)
        assertEquals("inactive", placeholder.membership)

        val pairing = JSONObject("{}").toDevicePairing()
        assertEquals(600, pairing.expiresIn)
        assertEquals(5, pairing.interval)

        val variant = JSONObject(
            """{"subtitle":"http://s/a.srt","subtitle_type":null,"labels":["a","",1],
               "qualities":[{"url":"u"},3]}""",
        ).toMediaVariant()
        // Labels keep the number 1 as the string "1" and drop the blank one. The non-object 3 in
        // qualities is skipped, and the one left gets video/mp4 and downloadable true.
        assertEquals("http://s/a.srt", variant.subtitleUrl)
        assertNull(variant.subtitleType)
        assertFalse(variant.available)
        assertFalse(variant.downloadable)
        assertEquals(listOf("a", "1"), variant.labels)
        assertEquals(1, variant.qualities.size)
        assertEquals("video/mp4", variant.qualities[0].mimeType)
        assertTrue(variant.qualities[0].downloadable)

        // A blank locked_reason reads as null, and playback without its own type takes the
        // detail's film type.
        val detail = JSONObject("""{"id":5,"type":"film","locked_reason":" ","playback":{"versions":[]}}""").toContentDetail()
        assertNull(detail.lockedReason)
        assertEquals("film", detail.playback?.type)
        assertNull(detail.meta.status)

        // A genre option with an empty label is dropped.
        val options = JSONObject("""{"genres":[{"value":"a","label":""},{"value":"b","label":"B"}]}""").toAdvancedSearchOptions()
        assertEquals(listOf(FilterOption("b", "B")), options.genres)

        // An empty config gives a 168-hour entitlement refresh and offline downloads enabled.
        val config = JSONObject("{}").toAppConfig()
        assertEquals(168, config.offlineEntitlementRefreshHours)
        assertTrue(config.offlineDownloadsEnabled)
    }
}
