package ir.valvonix.tv.ui

import ir.valvonix.tv.data.UserNotification

/**
 * Looks up the item at p1, which must be a valid index, and delegates to contentType.
 */
class MobileNotificationsItemContentType(
    private val contentType: (UserNotification) -> Any?,
    private val items: List<UserNotification>,
) : (Int) -> Any? { override fun invoke(p1: Int) = contentType(items[p1]) }
