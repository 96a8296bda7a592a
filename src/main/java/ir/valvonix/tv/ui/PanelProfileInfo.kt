/*
 * Holds six profile fields, each stored as a string.
 */
package ir.valvonix.tv.ui

data class PanelProfileInfo(
    val displayName: String,
    val username: String,
    val email: String,
    val ip: String,
    val avatar: String,
    val expiresAt: String
)
