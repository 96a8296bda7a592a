package ir.valvonix.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound deleteNotification reference; a receiver that isn't a MainViewModel throws
 * ClassCastException.
 */
internal class DeleteNotificationRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as MainViewModel).deleteNotification(p0)
    }
}
