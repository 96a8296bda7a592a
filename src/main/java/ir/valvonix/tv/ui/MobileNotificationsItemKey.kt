package ir.valvonix.tv.ui

import ir.valvonix.tv.data.UserNotification

class MobileNotificationsItemKey(
    private val key: (UserNotification) -> Any,
    private val items: List<UserNotification>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or items[p1] throws.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
