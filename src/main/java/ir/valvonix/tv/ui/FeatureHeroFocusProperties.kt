/*
 * Focus-properties callback that sends up and down navigation to the neighbouring rows'
 * requesters; a null requester leaves that direction unchanged.
 */
package ir.valvonix.tv.ui

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class FeatureHeroFocusProperties(
    private val previousRowRequester: FocusRequester?,
    private val nextRowRequester: FocusRequester?,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        previousRowRequester?.let { requester -> focusProperties.up = requester }
        nextRowRequester?.let { requester -> focusProperties.down = requester }
    }
}
