package ir.valvonix.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound deleteNotification reference; a receiver that isn't a MainViewModel throws
 * ClassCastException.
 */
private class DeleteNotificationRef(receiver: Any) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "deleteNotification", "deleteNotification(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as MainViewModel).deleteNotification(p0)
    }
}
