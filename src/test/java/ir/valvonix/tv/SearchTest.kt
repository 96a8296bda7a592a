package ir.valvonix.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest : AppTest() {
    private fun search(text: String) {
        compose.onNode(hasSetTextAction()).apply { performTextReplacement(text) }.performImeAction()
        compose.waitForIdle()
    }

    @Test
    fun searchByTextShowsTheMatchingTitles() {
        signIn()
        tap("☰")
        tap("جست‌وجو")
        search("س")
        waitForText("حداقل دو حرف وارد کنید.")
        search("ستاره")
        waitFor("the results") { !state.busy && state.search != null }
        assertEquals(listOf(107L, 106L), state.search!!.items.map { it.id })
        assertEquals(1 to 1, state.search!!.page to state.search!!.pages)
        waitForText("نتایج جست‌وجوی «ستاره»")
        node("ستاره دور ۲")
    }
}
