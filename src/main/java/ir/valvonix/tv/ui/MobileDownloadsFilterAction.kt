/*
 * When invoked, sets the shared filter state to this action's fixed key string.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState

internal class MobileDownloadsFilterAction(
    private val key: String,
    private val filter: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filter.value = key
    }
}
