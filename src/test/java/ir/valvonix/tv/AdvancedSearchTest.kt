/*
 * Signs in, opens advanced search from the menu, picks three genres and checks the results page by
 * page. The tapped Persian labels become English keys in state.advancedFilters, while the result
 * cards keep the Persian genre names. The filters are then edited to add a status, and the search
 * must narrow to title 203.
 */
package ir.valvonix.tv

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdvancedSearchTest : AppTest() {
    @Test
    fun chosenGenresGiveResultsPageByPage() {
        signIn()
        tap("☰")
        tap("جست‌وجوی پیشرفته")
        // The options load asynchronously, and the genre and country choices can only be tapped
        // once both lists are filled.
        waitFor("the options") { state.advancedOptions.genres.isNotEmpty() && state.advancedOptions.countries.isNotEmpty() }
        tap("ژانرها: همه")
        listOf("درام", "اکشن", "جنایی").forEach(::tap)
        tap("تأیید")
        // The chip joins the chosen genres in the order they were tapped.
        waitForText("ژانرها: درام، اکشن، جنایی")
        tap("نمایش نتایج")
        waitFor("the results") { !state.busy && state.browse?.key == "advanced-search" }
        // Compared as sets, so the order of the stored keys does not matter.
        assertEquals(setOf("drama", "action", "crime"), state.advancedFilters.genres.toSet())
        // Page 1 of 2 holds 20 items and page 2 holds 1, so 21 titles match.
        assertEquals(1 to 2, state.browse!!.page to state.browse!!.pages)
        assertEquals(20, state.browse!!.items.size)
        // The next button sits below the results, so the first scrollable list is scrolled until
        // it is composed.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("بعدی"))
        tap("بعدی")
        waitFor("page 2") { !state.busy && state.browse!!.page == 2 }
        assertEquals(1, state.browse!!.items.size)
        assertTrue(state.browse!!.items.single().genres.any { it in listOf("درام", "اکشن", "جنایی") })
        waitForText("صفحه 2 از 2")

        // Narrowed to finished series, as the server names that status.
        tap("ویرایش فیلترها")
        // A tap scrolls only the chip row, so the row holding the status chip is brought into the
        // page's view first.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("پایان‌یافته"))).performScrollTo()
        tap("پایان‌یافته")
        tap("نمایش نتایج")
        // Waits on the exact ids rather than only on busy, because the new search replaces the
        // list.
        waitFor("the finished series") { !state.busy && state.browse!!.items.map { it.id } == listOf(203L) }
    }
}
