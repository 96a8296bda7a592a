package ir.valvonix.tv

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DetailTest : AppTest() {
    private fun watchlist() = runBlocking { (compose.activity.application as ValvoNixApplication).repository.watchlist() }.map { it.id }

    // Brings the chip row holding [text] into the page's view; a tap scrolls only the row itself.
    private fun reveal(text: String) =
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(text))).performScrollTo()

    @Test
    fun aSeriesShowsItsMetaVersionsQualitiesAndSeasonsAndTogglesTheWatchlist() {
        subscribe()
        signIn()
        tap("شفق شمالی")
        waitFor("the detail") { !state.busy && state.detail?.card?.id == 202L }
        node("کشور: آمریکا")
        node("این سریال در نسخه‌های", substring = true)

        tap("✓ در لیست تماشا")
        waitForText("+ افزودن به لیست تماشا")
        assertFalse(202L in watchlist())
        tap("+ افزودن به لیست تماشا")
        waitForText("✓ در لیست تماشا")
        assertEquals(202L, watchlist().first())

        // The original version is unavailable and not offered.
        assertFalse(shows("زبان اصلی"))
        reveal("زیرنویس فارسی")
        tap("زیرنویس فارسی")
        waitForText("زیرنویس فارسی — کیفیت پخش:")
        node("پخش 1080p")
        // Season 3 has no episodes yet, so nothing is offered to play.
        reveal("فصل 3")
        tap("فصل 3")
        waitFor("season 3") { !shows("قسمت 1") && !shows("پخش 720p") }
        tap("فصل 2")
        node("قسمت 2")
        node("پخش 720p")
    }
}
