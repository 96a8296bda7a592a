package ir.valvonix.tv

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import ir.valvonix.tv.data.SessionStore
import ir.valvonix.tv.stubs.StubHost
import ir.valvonix.tv.ui.PanelApi
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private fun call(token: String, path: String, method: String = "GET", body: JSONObject? = null) =
        runBlocking { PanelApi(server.site, token).call(path, method, body) }

    private fun webView(): WebView? {
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        return find(compose.activity.window.decorView)
    }

    @Test
    fun bellShowsTheUnreadCountAndTheListMarksThemReadAndDeletesOne() {
        signIn()
        val token = state.session!!.token
        waitFor("the unread count") { state.unreadNotifications == 2 }
        waitForText("2")
        compose.onNodeWithContentDescription("اعلان\u200cها").performClick()
        waitForText("قسمت تازه")
        waitFor("read on the server") { call(token, "panel/notifications").getInt("unread") == 0 }
        assertEquals(0, state.unreadNotifications)
        tap("حذف اعلان")
        tap("حذف")
        waitFor("the deletion") { state.notifications.size == 2 }
        val left = call(token, "panel/notifications").getJSONArray("items")
        assertEquals(listOf("n-2", "n-1"), (0 until left.length()).map { left.getJSONObject(it).getString("id") })
        assertTrue(!shows("قسمت تازه"))
    }

    @Test
    fun profileShowsUserAndSessionsEndsAnotherOpensUnpaidPurchaseAndLogoutClearsChannels() {
        waitFor("a captcha") { state.captcha != null }
        viewModel.passwordLogin("sara", "sara-1234", server.captchaText(state.captcha!!.captchaId)!!)
        fun programs() = StubHost.tvProvider.channels().flatMap { StubHost.tvProvider.programs(it.getAsLong("_id")) }
        waitFor("home and its launcher channels") { state.homeRows.isNotEmpty() && programs().isNotEmpty() }
        val token = state.session!!.token
        tap("حساب کاربری")
        waitForText("سارا احمدی")
        waitForText("اشتراک فعالی ندارید.")
        waitFor("this session") { state.activeSessions.size == 1 }
        // The same user signs in on another phone.
        val captcha = call("", "auth/captcha").getString("captcha_id")
        val other = call(
            "", "auth/password", "POST",
            JSONObject().put("username", "sara").put("password", "sara-1234").put("captcha_id", captcha)
                .put("captcha_code", server.captchaText(captcha)).put("device_name", "گوشی دیگر"),
        ).getString("access_token")
        tap("تازه\u200cسازی")
        waitFor("two sessions") { state.activeSessions.size == 2 }
        waitForText("گوشی دیگر")
        tap("پایان نشست")
        waitFor("one session") { state.activeSessions.size == 1 }
        assertTrue(runCatching { call(other, "me") }.isFailure)

        tap("خرید یا تمدید اشتراک")
        waitFor("the purchase page") { webView() != null }
        val page = shadowOf(webView()!!).lastLoadedUrl
        assertTrue(page, page.startsWith("${server.site}/purchase?t="))
        assertTrue(URL(page).readText().contains("بدون اشتراک"))
        compose.activity.onBackPressedDispatcher.onBackPressed()

        tap("خروج از حساب کاربری")
        tap("تأیید خروج")
        waitFor("the login") { state.session == null && state.pairing != null }
        assertEquals(emptyList<Any>(), programs())
        assertTrue(runCatching { call(token, "me") }.isFailure)
        assertNull(SessionStore(RuntimeEnvironment.getApplication()).session.value)
        node(state.pairing!!.userCode)
    }
}
