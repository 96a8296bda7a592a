/*
 * Runs one update check and reports it through Compose state: checking stays true until it
 * finishes, and status shows the outcome.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import ir.valvonix.tv.update.AppUpdateInfo
import ir.valvonix.tv.update.AppUpdater

internal suspend fun runAppUpdateCheck(
    checking: MutableState<Boolean>,
    status: MutableState<String>,
    progress: MutableState<Int>,
    serverDomain: String,
    platform: String,
    info: MutableState<AppUpdateInfo?>,
) {
    checking.value = true
    status.value = ""
    // Progress is reset to -1 here and not changed again.
    progress.value = -1
    runCatching { AppUpdater.check(serverDomain, platform) }
        .onSuccess {
            info.value = it
            status.value = if (it.available) {
                "نسخه ${it.versionName} آماده نصب است."
            } else {
                "برنامه به\u200cروز است."
            }
        }
        .onFailure { status.value = it.message ?: "بررسی بروزرسانی انجام نشد." }
    checking.value = false
}
