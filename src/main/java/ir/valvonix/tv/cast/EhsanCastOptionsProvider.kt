/*
 * Builds the Cast framework setup. The media notification and the expanded controller both open
 * the app's expanded-controller activity, media actions are handled by the app's own receiver, and
 * sessions use the default media receiver.
 */
package ir.valvonix.tv.cast

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions

class EhsanCastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        // The notification tap target and the expanded controller share this one class name, so
        // both open the same screen.
        val targetActivity = EhsanExpandedControllerActivity::class.java.name
        // Indices 1 and 3 put toggle playback and stop casting in the compact notification view;
        // rewind and forward skip by 15 seconds.
        val notificationOptions = NotificationOptions.Builder()
            .setTargetActivityClassName(targetActivity)
            .setActions(
                listOf(
                    MediaIntentReceiver.ACTION_REWIND,
                    MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                    MediaIntentReceiver.ACTION_FORWARD,
                    MediaIntentReceiver.ACTION_STOP_CASTING
                ),
                intArrayOf(1, 3)
            )
            .setSkipStepMs(15_000L)
            .setDisconnectDrawableResId(android.R.drawable.ic_menu_close_clear_cancel)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setMediaIntentReceiverClassName(EhsanMediaIntentReceiver::class.java.name)
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(targetActivity)
            .build()

        // Targets the Cast default media receiver instead of a custom receiver app.
        return CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * Null means no session providers besides the Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
