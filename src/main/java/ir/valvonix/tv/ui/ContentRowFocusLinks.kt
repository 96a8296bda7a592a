/*
 * Points up and down focus moves at the neighbouring rows; a null requester keeps the default
 * focus search for that direction.
 */
package ir.valvonix.tv.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties

internal fun Modifier.contentRowFocusLinks(
    previousRowRequester: FocusRequester?,
    nextRowRequester: FocusRequester?,
): Modifier = focusProperties {
    previousRowRequester?.let { up = it }
    nextRowRequester?.let { down = it }
}
