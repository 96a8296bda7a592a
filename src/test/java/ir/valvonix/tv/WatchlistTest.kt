/*
 * Checks the watchlist page: its titles in order, opening one into its locked detail, and removing
 * another through a long-press menu. The removal is checked in the view model state and by asking
 * the repository for the list again.
 */
package ir.valvonix.tv

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import ir.valvonix.tv.ui.MainPage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class WatchlistTest : AppTest() {
    @Test
    fun watchlistListsOpensAndRemovesTitles() {
        signIn()
        tap("لیست تماشا")
        waitFor("the watchlist") { !state.busy && state.watchlistItems.isNotEmpty() }
        assertEquals(listOf(106L, 202L), state.watchlistItems.map { it.id })
        tap("ستاره دور")
        waitFor("its detail") { !state.busy && state.page == MainPage.DETAIL && state.detail?.card?.id == 106L }
        // Without a subscription the detail says why it is locked.
        waitForText("برای تماشای این عنوان اشتراک فعال لازم است.")

        tap("لیست تماشا")
        node("شفق شمالی").performTouchInput { longClick() }
        waitForText("حذف از لیست تماشا")
        tap("حذف")
        // Only 106 is left, so the long-pressed title removed was 202.
        waitFor("the removal") { state.watchlistItems.map { it.id } == listOf(106L) }
        val repository = (compose.activity.application as ValvoNixApplication).repository
        assertEquals(listOf(106L), runBlocking { repository.watchlist() }.map { it.id })
    }
}
