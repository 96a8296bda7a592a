/*
 * Deletes one watchlist entry by id, then reloads the watchlist section into the shared states.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun deleteWatchlistItem(
    api: PanelApi,
    id: String,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    dataState: MutableState<JSONObject?>
) {
    api.call("panel/watchlist/$id", "DELETE")
    // If the delete call throws, this reload is skipped.
    loadNativePanelSection(scope, busyState, errorState, api, dataState, "panel/watchlist")
}
