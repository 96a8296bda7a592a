/*
 * Checks home as a paid user: the row keys in order, then a row's full page and the featured
 * title. It then removes one continue-watching item by long press, checking both the state and the
 * repository. Finally another item resumes into the player.
 */
package ir.valvonix.tv

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import ir.valvonix.tv.ui.MainPage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun homeShowsFeaturedContinueAndRowsAndOpensEach() {
        subscribe()
        signIn()
        // The films tab has no home row, so it brings one; the empty coming-soon row is dropped.
        assertEquals(listOf("suggestions", "new_and_iranian", "foreign_series", "dubbed", "films"), state.homeRows.map { it.key })
        // The first all button on screen belongs to the first row, suggestions.
        tap("همه")
        waitFor("the row's page") { state.browse?.key == "suggestions" && state.browse!!.items.isNotEmpty() }
        tap("خانه")
        tap("مشاهده")
        waitFor("the featured title") { state.page == MainPage.DETAIL && state.detail?.card?.id == state.featured[0].id }
        tap("خانه")

        // A long press on the item's watched-percentage label opens its removal menu.
        node("36٪ دیده شده").performTouchInput { longClick() }
        waitForText("حذف از ادامه تماشا")
        tap("حذف")
        waitFor("the removal") { state.continueItems.none { it.id == 201L } }
        val repository = (compose.activity.application as ValvoNixApplication).repository
        // progress is a suspend call, hence runBlocking; an empty list means nothing is stored for
        // 201.
        assertTrue(runBlocking { repository.progress(201) }.isEmpty())

        tap("ادامه از 50٪")
        // The player is recognised by the detail's watchlist button being gone while the title
        // still shows.
        waitFor("the player") { !shows("لیست تماشا") && shows("ستاره دور", substring = true) }
    }
}
