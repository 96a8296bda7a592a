/*
 * Drives the search screen through the UI: it opens search from the menu and submits queries by
 * replacing the text field's content and pressing the keyboard action. It then checks the view
 * model's search results, the rendered heading and paging to the next results page.
 */
package ir.valvonix.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest : AppTest() {
    private fun search(text: String) {
        // onNode needs exactly one match, so the screen must show a single editable field; the IME
        // action submits the query just typed.
        compose.onNode(hasSetTextAction()).apply { performTextReplacement(text) }.performImeAction()
        compose.waitForIdle()
    }

    @Test
    fun searchByTextShowsTheMatchingTitlesPageByPage() {
        signIn()
        tap("☰")
        tap("جست‌وجو")
        // A one-letter query gets a message asking for at least two letters rather than results.
        search("س")
        waitForText("حداقل دو حرف وارد کنید.")
        search("ستاره")
        waitFor("the results") { !state.busy && state.search != null }
        assertEquals(listOf(107L, 106L), state.search!!.items.map { it.id })
        assertEquals(1 to 1, state.search!!.page to state.search!!.pages)
        waitForText("نتایج جست‌وجوی «ستاره»")
        node("ستاره دور ۲")
        // The server sends search results eight to a page.
        search("th")
        // With eight to a page, two pages means "th" matches nine to sixteen titles.
        waitFor("page 1 of 2") { !state.busy && state.search?.pages == 2 }
        scrollTo("بعدی")
        tap("بعدی")
        waitFor("page 2") { !state.busy && state.search?.page == 2 }
        // Two items on page 2 means eight plus two, so exactly ten matches.
        assertEquals(2, state.search!!.items.size)
    }
}
