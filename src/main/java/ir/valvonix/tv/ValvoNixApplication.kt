/*
 * Builds the process-wide objects when the app process starts. It first deletes any leftover
 * downloaded update APK, then wires the repository from an ApiClient over a ServerStore together
 * with a SessionStore. It also creates the launcher channel manager and initializes DownloadStore,
 * then reports the launch in the background. Activities read repository and launcherChannels only
 * after onCreate has set them.
 */
package ir.valvonix.tv

import android.app.Application
import ir.valvonix.tv.data.ApiClient
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.ServerStore
import ir.valvonix.tv.data.SessionStore
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.launcher.LauncherChannelManager
import ir.valvonix.tv.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ValvoNixApplication : Application() {

    /**
     * Reading this before onCreate runs throws UninitializedPropertyAccessException. The private
     * setter leaves assignment to onCreate.
     */
    lateinit var repository: EhsanRepository
        private set

    lateinit var launcherChannels: LauncherChannelManager
        private set

    override fun onCreate() {
        super.onCreate()
        AppUpdater.cleanupDownloadedApk(this)
        repository = EhsanRepository(
            ApiClient(ServerStore(this), this),
            SessionStore(this),
        )
        launcherChannels = LauncherChannelManager(this)
        // Offline downloads need their manager before anything adds one.
        DownloadStore.initialize(this)
        // Fire-and-forget on the IO dispatcher. runCatching keeps a failed report from crashing
        // the process, and the scope is never cancelled.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { repository.reportLaunch() } }
    }
}
