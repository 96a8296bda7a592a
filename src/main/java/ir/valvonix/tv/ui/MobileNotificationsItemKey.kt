package ir.valvonix.tv.ui

import ir.valvonix.tv.data.UserNotification

class MobileNotificationsItemKey(
    private val key: (UserNotification) -> Any,
    private val items: List<UserNotification>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or items[index] throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
