/*
 * Holds one notification's id, title, text, creation time and read flag.
 */
package ir.valvonix.tv.data

data class UserNotification(
    val id: String,
    val title: String,
    val text: String,
    val createdAt: String,
    val read: Boolean
)
