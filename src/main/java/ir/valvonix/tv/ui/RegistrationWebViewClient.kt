/*
 * Watches registration pages and sets a shared flag to true once signs of success appear. Each
 * finished page is checked by its URL for known success markers, then by a script that tests the
 * page's visible text for a success phrase.
 */
package ir.valvonix.tv.ui

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class RegistrationWebViewClient(
    private val registrationComplete: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Markers match anywhere in the URL, ignoring case.
        if (url.contains("checkemail=registered", ignoreCase = true) ||
            url.contains("registration=complete", ignoreCase = true) ||
            url.contains("registered=1", ignoreCase = true)
        ) {
            // This code only ever sets the flag to true; it never resets it.
            registrationComplete.value = true
        }
        // Fall back to detecting a success message in the page text
        view.evaluateJavascript(
            """(function(){var t=(document.body&&document.body.innerText||'').replace(/\s+/g,' ');return /ثبت.?نام.{0,40}(موفق|انجام شد)|حساب.{0,30}(ساخته|ایجاد) شد/i.test(t);})();"""
        ) { result ->
            if (result == "true") {
                // The script result arrives as JSON text, so a match reads "true"; the write is
                // posted to the view's thread.
                view.post { registrationComplete.value = true }
            }
        }
    }
}
