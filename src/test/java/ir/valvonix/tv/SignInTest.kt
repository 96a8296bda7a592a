/*
 * Exercises app start and sign-in: cleanup and server merging on a cold start, and the device-code
 * flow with expiry and polling. It also covers password login with a captcha, registration through
 * the embedded web page, and restoring or losing a stored session. restart() relaunches by
 * finishing the current activity, rerunning the application's onCreate and building a fresh
 * MainActivity. Tests that restart then watch the new view model's state rather than state.
 * Screens are driven by label text and checked against view model state, SessionStore and the
 * server's records.
 */
package ir.valvonix.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import ir.valvonix.tv.data.SessionStore
import ir.valvonix.tv.ui.MainViewModel
import ir.valvonix.tv.ui.PanelApi
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication() as ValvoNixApplication

    /** The phone starts the app again: the Application's onCreate, then MainActivity from the launcher. */
    private fun restart(): MainViewModel {
        compose.activity.finish()
        // Rerunning onCreate repeats the start-up work a launch does, such as the update cleanup
        // and domain merge the first test checks.
        app.onCreate()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        // The view model comes from the new activity's provider, so its state reflects only this
        // launch.
        return ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get())[MainViewModel::class.java]
    }

    /**
     * Finds the editable field that also carries the given label text, so several fields on one
     * screen can be told apart.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun startRemovesTheOldUpdateMergesApiDomainsReportsLaunchAndShowsTheDeviceCode() {
        waitFor("a device code") { state.pairing != null }
        // A leftover update file that the next start must delete.
        val apk = File(app.cacheDir, "updates/valvonix-update.apk").apply { parentFile!!.mkdirs(); writeText("old") }
        val servers = app.getSharedPreferences("ef_tv_servers", Context.MODE_PRIVATE)
        // Removing the discovered domains lets the check below show that start-up writes the API
        // base back.
        servers.edit().remove("discovered").commit()
        // Launch reports are counted before the restart so the wait can see a new one arrive.
        val launches = server.launches.size
        val vm = restart()
        waitFor("a device code") { vm.state.value.pairing != null && server.launches.size > launches }
        assertFalse(apk.exists())
        assertEquals(setOf(server.apiBase), servers.getStringSet("discovered", null))
        assertEquals(null, vm.state.value.session)
        node(vm.state.value.pairing!!.userCode)
        // The screen must show the activation address on the current site.
        waitForText("${server.site}/activate", substring = true)
    }

    @Test
    fun deviceCodeLinksToApprovalExpiresIntoANewCodeAndIsPolledUntilApproved() {
        waitFor("a device code") { state.pairing != null }
        val code = state.pairing!!.userCode
        tap("بازکردن صفحه تأیید کد")
        // The approval button opens the site's activate page with the current code as its query.
        assertEquals(Uri.parse("${server.site}/activate?code=$code"), shadowOf(app).nextStartedActivity.data)
        // A 3-second lifetime makes the new code expire during the wait, which clears the pairing
        // and sets an error the screen must show. The later 600 gives a lifetime long enough for
        // the rest of the test.
        server.pairingTtlSeconds = 3
        tap("دریافت کد جدید")
        waitFor("the short code to expire") { state.pairing == null && state.error != null }
        waitForText(state.error!!)
        server.pairingTtlSeconds = 600
        tap("دریافت کد جدید")
        waitFor("a new code") { state.pairing != null }
        assertNotEquals(code, state.pairing!!.userCode)
        // A failed password try in between leaves code login working.
        tap("نام کاربری و رمز")
        viewModel.passwordLogin("sara", "wrong", "0000")
        waitFor("the refusal") { state.error != null }
        tap("ورود با کد")
        signIn()
        assertEquals("device", state.session!!.loginMethod)
        // The signed-in session must also be persisted, equal to what a new SessionStore reads
        // back.
        assertEquals(state.session, SessionStore(app).session.value)
        // Home rows, including the suggestions row, load right after sign-in.
        assertTrue(state.homeRows.any { it.key == "suggestions" })
        waitForText(state.homeRows.first().title)
    }

    @Test
    fun passwordLoginShowsTheServersMessagesAndSignsInWithTheCaptchaAsShown() {
        tap("نام کاربری و رمز")
        waitFor("a captcha") { state.captcha != null }
        // The refresh button must produce a captcha with a different id.
        val shown = state.captcha!!.captchaId
        tap("تازه\u200cسازی")
        waitFor("a new captcha") { state.captcha!!.captchaId != shown }
        fun attempt(password: String, captcha: String? = null) {
            type("نام کاربری", "sara")
            type("رمز عبور", password)
            // A captcha asked for earlier may still replace the one shown, so the code typed is that of
            // the captcha the app holds as "ورود" is pressed: read, typed and pressed in one main-thread turn.
            val field = compose.onNode(hasSetTextAction() and hasText("کد امنیتی چهاررقمی")).fetchSemanticsNode()
            val login = node("ورود").fetchSemanticsNode()
            val id = state.captcha!!.captchaId
            // server.captchaText(id) gives the right answer for the captcha held at this moment,
            // and passing captcha overrides it with a wrong one.
            field.config[SemanticsActions.SetText].action!!(AnnotatedString(captcha ?: server.captchaText(id)!!))
            login.config[SemanticsActions.OnClick].action!!()
            // A refused attempt gets a new captcha, so an answer is either a session or a changed
            // captcha id.
            waitFor("an answer") { state.session != null || state.captcha!!.captchaId != id }
        }
        attempt("wrong")
        waitForText("نام کاربری یا رمز عبور نادرست است.")
        // The right password with a wrong captcha code must fail on the captcha alone.
        attempt("sara-1234", captcha = "abcd")
        waitForText("کد امنیتی درست نیست؛ کد تازه را وارد کنید.")
        attempt("sara-1234")
        waitFor("home") { state.homeRows.isNotEmpty() }
        assertEquals("password", state.session!!.loginMethod)
        waitForText(state.homeRows.first().title)
    }

    @Test
    fun registrationInTheWebPageIsDetectedAndThePromptOffersThePurchasePage() {
        waitFor("a device code") { state.pairing != null }
        tap("ایجاد حساب کاربری")
        waitFor("the registration page") { webView() != null }
        val web = webView()!!
        // The web view must have loaded the site's WordPress registration URL.
        val page = shadowOf(web).lastLoadedUrl
        assertEquals("${server.site}/wp-login.php?action=register", page)
        // The page's form, as the user fills it in; the server redirects to its success page.
        val form = (URL(page).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("user_login=nima&user_email=nima%40example.com&user_pass=nima-4321".toByteArray()) }
        }
        assertEquals(200, form.responseCode)
        // form.url is the page reached after following the redirect, so passing it to
        // onPageFinished plays the web view arriving at the success page.
        shadowOf(web).webViewClient.onPageFinished(web, form.url.toString())
        waitForText("حساب کاربری ایجاد شد")
        tap("رفتن به صفحه خرید")
        // Not signed in yet: the server asks for a sign-in first, a message that must not outlive it.
        waitForText("نشست شما معتبر نیست", substring = true)
        signIn()
        tap("حساب کاربری")
        waitForText("خرید یا تمدید اشتراک")
        // Once signed in, the earlier invalid-session message must be gone.
        assertFalse(shows("نشست شما معتبر نیست", substring = true))
    }

    @Test
    fun storedSessionIsRestoredAtStartAndARevokedOneGoesBackToLogin() {
        signIn()
        val session = state.session!!
        var vm = restart()
        waitFor("home again") { vm.state.value.homeRows.isNotEmpty() }
        // The same token and no pairing started show that the stored session was used instead of a
        // new login.
        assertEquals(session.token, vm.state.value.session?.token)
        assertNull(vm.state.value.pairing)
        // The user ends this device's session from elsewhere.
        runBlocking { PanelApi(server.site, session.token).call("auth/logout", "POST") }
        // After the logout a restart must drop the session and show a fresh device code.
        vm = restart()
        waitFor("the login") { vm.state.value.pairing != null }
        assertNull(vm.state.value.session)
        // The stored copy must be cleared too, not only the in-memory state.
        assertNull(SessionStore(app).session.value)
        node(vm.state.value.pairing!!.userCode)
    }

    private fun webView(): WebView? {
        // Depth-first search of the view tree that returns the first WebView met.
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        return find(compose.activity.window.decorView)
    }
}
