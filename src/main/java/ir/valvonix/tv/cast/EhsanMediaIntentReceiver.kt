/*
 * Ends the current Cast session itself when stop casting is pressed, and passes every other media
 * action to the base receiver.
 */
package ir.valvonix.tv.cast

import android.content.Context
import android.content.Intent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.MediaIntentReceiver

class EhsanMediaIntentReceiver : MediaIntentReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_STOP_CASTING) {
            // Any error from getting the Cast context or ending the session is swallowed; true
            // also stops the receiver app.
            runCatching {
                CastContext.getSharedInstance(context.applicationContext)
                    .sessionManager
                    .endCurrentSession(true)
            }
            return
        }
        super.onReceive(context, intent)
    }
}
