/*
 * Expects update code 62 with an APK link to be available, 61 not, and 62 with a blank link not.
 */
package ir.valvonix.tv.update

import org.junit.Assert.assertEquals
import org.junit.Test

class AppUpdateInfoTest {
    @Test
    fun onlyANewerVersionWithAnApkIsAvailable() {
        fun available(code: Int, url: String) = AppUpdateInfo(code, "v", url, "").available
        assertEquals(listOf(true, false, false), listOf(available(62, "https://x/a.apk"), available(61, "https://x/a.apk"), available(62, " ")))
    }
}
