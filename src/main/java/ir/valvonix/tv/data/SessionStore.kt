/*
 * Persists the signed-in session as JSON in encrypted shared preferences and mirrors it in a
 * StateFlow so observers see logins and logouts. The flow is seeded from storage when the store is
 * constructed. save and clear update storage and flow together, and a separate timestamp records
 * the last entitlement check.
 */
package ir.valvonix.tv.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class SessionStore(context: Context) {
    private val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "valvonix_secure_session",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    /**
     * Must stay below preferences, because property initializers run in order and readSession
     * reads preferences.
     */
    private val mutableSession = MutableStateFlow(readSession())
    val session: StateFlow<AuthSession?> = mutableSession

    /**
     * Returns 0 when no check has been recorded, including after clear.
     */
    val lastEntitlementCheckMs: Long
        get() = preferences.getLong(KEY_ENTITLEMENT_CHECK, 0L)

    fun save(session: AuthSession, entitlementVerified: Boolean = true) {
        val user = session.user
        val value = JSONObject()
            .put("access_token", session.token)
            .put("expires_at", session.expiresAt)
            .put("session_limit", session.sessionLimit)
            .put("login_method", session.loginMethod)
            .put(
                "user",
                JSONObject()
                    .put("id", user.id)
                    .put("display_name", user.displayName)
                    .put("username", user.username)
                    .put("membership", user.membership)
                    .put("can_play", user.canPlay)
                    .put("subscription_remaining_days", user.subscriptionRemainingDays)
                    .put("subscription_expires_at", user.subscriptionExpiresAt)
                    .put("session_count", user.sessionCount)
            )
        // The inner apply is Kotlin's scope function on the editor and adds the timestamp only
        // when entitlementVerified is true. The outer apply commits asynchronously, so passing
        // false keeps the earlier timestamp.
        preferences.edit().putString(KEY_SESSION, value.toString()).apply {
            if (entitlementVerified) putLong(KEY_ENTITLEMENT_CHECK, System.currentTimeMillis())
        }.apply()
        // The flow changes immediately, before the asynchronous write finishes.
        mutableSession.value = session
    }

    fun clear() {
        preferences.edit().remove(KEY_SESSION).remove(KEY_ENTITLEMENT_CHECK).apply()
        mutableSession.value = null
    }

    private fun readSession(): AuthSession? {
        val raw = preferences.getString(KEY_SESSION, null) ?: return null
        // Malformed JSON, any exception from toAuthSession, a blank token or a user id of zero or
        // less all yield null, so the flow starts empty.
        return runCatching {
            JSONObject(raw).toAuthSession()
        }.getOrNull()?.takeIf { it.token.isNotBlank() && it.user.id > 0 }
    }

    private companion object {
        const val KEY_SESSION = "session"
        const val KEY_ENTITLEMENT_CHECK = "entitlement_check_ms"
    }
}
