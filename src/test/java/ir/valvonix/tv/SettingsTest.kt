/*
 * Covers the settings screen: changing the server domain, checking for and installing an update,
 * and opening the guide. Each test signs in, opens the menu and drives the UI by visible labels.
 * It then reads the view model state or the intent and cache file the app produced.
 */
package ir.valvonix.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SettingsTest : AppTest() {
    private fun domain(value: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(value)
        tap("ذخیره دامنه")
    }

    @Test
    fun serverDomainChangesOrShowsAnErrorAndTheUpdateIsDownloadedAndHandedToTheInstaller() {
        signIn()
        tap("☰")
        tap("تنظیمات")
        // A scheme with no host is refused with an error message.
        domain("http://")
        waitForText("دامنه واردشده معتبر نیست.")
        domain("films.example")
        waitFor("the new server") { state.serverDomain == "https://films.example" && !state.busy && state.config != null }
        waitForText("سرور فعلی: https://films.example")
        tap("بررسی بروزرسانی")
        waitForText("بروزرسانی جدید آماده است")
        tap("دانلود و نصب")
        val app = RuntimeEnvironment.getApplication()
        // The install intent must carry the APK MIME type and a content URI from the app's file
        // provider pointing at the cached download.
        val install = handedOff()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ir.valvonix.mobile.fileprovider", install.data!!.authority)
        assertEquals("valvonix-update.apk", install.data!!.lastPathSegment)
        val apk = File(app.cacheDir, "updates/valvonix-update.apk").readBytes()
        // The cached download must match the served APK byte for byte.
        assertArrayEquals(File("stubs/host/data/media/valvonix-update.apk").readBytes(), apk)
        waitForText("نسخه 1.0.6 دانلود شد؛ نصب را تأیید کنید.")
    }

    @Test
    fun guidePageShowsTheServersGuide() {
        signIn()
        tap("☰")
        tap("راهنما")
        waitForText("برای ورود، کد نمایش\u200cداده\u200cشده را در صفحه تأیید وارد کنید", substring = true)
    }
}
