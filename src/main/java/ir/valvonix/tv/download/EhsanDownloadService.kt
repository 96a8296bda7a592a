/*
 * Media3 DownloadService that runs the shared DownloadStore manager in the background, shows a
 * progress notification and lets the platform job scheduler restart it when download requirements
 * are met again. DownloadStore reaches it only through the companion's send functions, which
 * deliver add, stop-reason and remove commands as intents.
 */
package ir.valvonix.tv.download

import android.app.Notification
import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler
import ir.valvonix.tv.R

@OptIn(UnstableApi::class)
class EhsanDownloadService : DownloadService(
    NOTIFICATION_ID,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    CHANNEL_ID,
    R.string.download_channel_name,
    R.string.download_channel_description,
) {
    private lateinit var notificationHelper: DownloadNotificationHelper

    override fun onCreate() {
        super.onCreate()
        // getForegroundNotification uses this helper, so it must be set here in onCreate.
        notificationHelper = DownloadNotificationHelper(this, CHANNEL_ID)
    }

    override fun getDownloadManager(): DownloadManager {
        // Initializes the store if the service starts before the app has, such as after a
        // scheduler restart; later calls return at once.
        DownloadStore.initialize(applicationContext)
        return DownloadStore.downloadManager
    }

    override fun getScheduler(): Scheduler = PlatformScheduler(this, JOB_ID)

    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        notificationHelper.buildProgressNotification(
            this,
            R.drawable.ic_download_notification,
            null,
            getString(R.string.download_notification),
            downloads,
            notMetRequirements,
        )

    companion object {
        private const val CHANNEL_ID = "valvonix_downloads"
        private const val NOTIFICATION_ID = 2101
        private const val JOB_ID = 2102

        // Each sender passes false for foreground, so the service is started normally rather than
        // as a foreground service.
        fun sendAdd(context: Context, request: DownloadRequest) {
            DownloadService.sendAddDownload(context, EhsanDownloadService::class.java, request, false)
        }

        fun sendStopReason(context: Context, id: String, reason: Int) {
            DownloadService.sendSetStopReason(context, EhsanDownloadService::class.java, id, reason, false)
        }

        fun sendRemove(context: Context, id: String) {
            DownloadService.sendRemoveDownload(context, EhsanDownloadService::class.java, id, false)
        }
    }
}
