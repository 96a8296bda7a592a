/*
 * From home, opens the films row's full page and moves to page 2. It then narrows the list by
 * genre, by IMDb rating, and by year, checking the exact ids after each step. Finally the
 * categories tab must open its first tab, dubbed, with no filter carried over from the films page.
 */
package ir.valvonix.tv

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.abs

class BrowseTest : AppTest() {
    /**
     * Ids of the browse page's items in displayed order; the !! throws if no browse page is open.
     */
    private fun ids() = state.browse!!.items.map { it.id }

    @Test
    fun aHomeRowsPagesAndFiltersThenTheCategoriesTabStartsUnfiltered() {
        signIn()
        // The "all" button on the films row's header, found by its height on screen.
        scrollTo("همه فیلم‌ها")
        val header = node("همه فیلم‌ها").fetchSemanticsNode().boundsInRoot.center.y
        // Each row has its own all button; the one chosen is whose centre is within 40 px
        // vertically of the header's. If none is, indexOfFirst gives -1 and the click below fails.
        val all = compose.onAllNodes(hasText("همه")).fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - header) < 40 }
        compose.onAllNodes(hasText("همه"))[all].performClick()
        waitFor("the films") { !state.busy && state.browse?.key == "films" && state.browse!!.items.isNotEmpty() }
        assertEquals(1 to 2, state.browse!!.page to state.browse!!.pages)
        scrollTo("بعدی")
        tap("بعدی")
        waitFor("page 2") { !state.busy && state.browse!!.page == 2 }
        waitForText("صفحه 2 از 2")
        assertEquals(4, ids().size)

        scrollTo("همه ژانرها")
        tap("همه ژانرها")
        tap("درام")
        // A genre change goes back to page 1, where 10 drama films are listed.
        waitFor("drama") { !state.busy && state.browse!!.page == 1 && ids().size == 10 }
        tap("۷+")
        tap("امتیاز IMDb")
        // The order matters: the six ids must come back in this exact order after the IMDb choice.
        waitFor("IMDb 7+ by IMDb") { !state.busy && ids() == listOf(106L, 103, 101, 115, 110, 122) }
        tap("سال")
        tap("2021")
        waitFor("2021") { !state.busy && ids() == listOf(106L) }
        waitForText("ستاره دور")

        // Switching tabs must drop the genre, rating and year filters, so 14 items show and the
        // genre chip reads all again.
        tap("دسته‌بندی")
        waitFor("the first tab") { !state.busy && state.browse?.key == "dubbed" && state.browse!!.items.isNotEmpty() }
        assertEquals(14, ids().size)
        waitForText("همه ژانرها")
    }
}
