/*
 * Hides matching notice elements on every page a WebView finishes loading, by injecting a script
 * after the default handling.
 */
package ir.valvonix.tv.ui

import android.webkit.WebView
import android.webkit.WebViewClient

internal class MobileProfileWebViewClient : WebViewClient() {
    /**
     * Each scan checks dialog-like elements and direct children of body, skipping those with empty
     * text or text over 500 characters. On a phrase match it climbs to the highest ancestor below
     * body whose trimmed text equals the element's, and hides it with an important display none so
     * ordinary page styles do not show it again.
     */
    override fun onPageFinished(view: WebView, url: String) {
        // The default handling runs first, then the script is evaluated with no result callback,
        // so its return value is ignored.
        super.onPageFinished(view, url)
        // Hides site notices that match the given phrases, now and again after short delays.
        view.evaluateJavascript(
            """(function(){
                                  function hideAppNotices(){
                                    var phrases=['فیلم و سریال های ایرانی','فیلم و سریال${'\u200C'}های ایرانی','با یوزر خود در سایت وارد شده باشید'];
                                    document.querySelectorAll('[role="dialog"],.modal,.notice,.alert,.toast,.swal2-container,body>div').forEach(function(el){
                                      var text=(el.innerText||'').replace(/\s+/g,' ').trim();
                                      if(!text||text.length>500)return;
                                      if(phrases.some(function(p){return text.indexOf(p)!==-1;})){
                                        var target=el;
                                        while(target.parentElement&&target.parentElement!==document.body&&target.parentElement.innerText.trim()===text)target=target.parentElement;
                                        target.style.setProperty('display','none','important');
                                      }
                                    });
                                  }
                                  hideAppNotices();
                                  // A full-page MutationObserver made long purchase pages stutter while
                                  // scrolling. A few lightweight delayed checks catch late notices without
                                  // continuously scanning the DOM during touch movement.
                                  [500,1500,3500].forEach(function(ms){setTimeout(hideAppNotices,ms);});
                                })();""",
            null,
        )
    }
}
