/*
 * Posts the notification id as read, then reloads the notifications section into the shared
 * states.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun markNotificationRead(
    api: PanelApi,
    id: String,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    dataState: MutableState<JSONObject?>
) {
    api.call("panel/notifications/read", "POST", JSONObject().put("id", id))
    // Skipped if the POST call throws.
    loadNativePanelSection(scope, busyState, errorState, api, dataState, "panel/notifications")
}
