/*
 * Stores the given notification into pendingDelete when invoked, marking it as the one awaiting
 * deletion.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import ir.valvonix.tv.data.UserNotification

internal class MobileNotificationsDeleteAction(
    private val notification: UserNotification,
    private val pendingDelete: MutableState<UserNotification?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = notification
    }
}
