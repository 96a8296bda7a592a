package ir.valvonix.tv.ui

import ir.valvonix.tv.data.UserNotification

/**
 * Looks up the item at index, which must be a valid index, and delegates to contentType.
 */
class MobileNotificationsItemContentType(
    private val contentType: (UserNotification) -> Any?,
    private val items: List<UserNotification>,
) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
