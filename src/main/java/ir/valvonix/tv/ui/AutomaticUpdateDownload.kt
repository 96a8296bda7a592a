/*
 * Runs one update download and install while reporting it through two shared Compose states. The
 * busy flag is set before the work starts and cleared after it ends, and the status text is
 * replaced at each stage.
 */
package ir.valvonix.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.valvonix.tv.update.AppUpdateInfo
import ir.valvonix.tv.update.AppUpdater

internal class AutomaticUpdateDownload(
    private val automaticUpdateBusy: MutableState<Boolean>,
    private val automaticUpdateStatus: MutableState<String>,
    private val appContext: Context,
    private val update: AppUpdateInfo
) {
    suspend fun invoke() {
        automaticUpdateBusy.value = true
        automaticUpdateStatus.value = "در حال آماده\u200cسازی دانلود…"
        runCatching {
            // A negative progress value produces a status text without a percentage.
            AppUpdater.downloadAndInstall(appContext, update) { progress ->
                automaticUpdateStatus.value = if (progress >= 0) "در حال دانلود: $progress٪" else "در حال دانلود…"
            }
        }.onSuccess { message -> automaticUpdateStatus.value = message
        }.onFailure { error -> automaticUpdateStatus.value = error.message ?: "بروزرسانی انجام نشد." }
        // Any thrown error is caught above, so this line still runs after a failure.
        automaticUpdateBusy.value = false
    }
}
