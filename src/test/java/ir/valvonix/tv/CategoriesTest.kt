/*
 * Opens the categories and genres page and checks that film genres include history and science
 * fiction. It then switches to series genres, where both disappear. Finally it opens crime series,
 * which must list 205 then 202 under its own browse key and title.
 */
package ir.valvonix.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CategoriesTest : AppTest() {
    @Test
    fun filmAndSeriesGenresOpenTheirTitles() {
        signIn()
        tap("☰")
        tap("دسته‌بندی‌ها و ژانرها")
        waitForText("علمی‌تخیلی")
        node("تاریخی")
        // Series have no history or science-fiction titles.
        tap("ژانر سریال‌ها")
        waitFor("the series genres") { !shows("تاریخی") }
        assertFalse(shows("علمی‌تخیلی"))
        tap("جنایی")
        waitFor("the genre's titles") { !state.busy && state.browse?.items?.isNotEmpty() == true }
        assertEquals("genre-series-crime", state.browse!!.key)
        assertEquals(listOf(205L, 202L), state.browse!!.items.map { it.id })
        waitForText("جنایی (سریال)")
    }
}
