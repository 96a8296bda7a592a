/*
 * Focus callback that copies FocusState.isFocused into a Boolean state on every focus change.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CategoryFocusListener(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
            focused.value = focusState.isFocused
        }
}
