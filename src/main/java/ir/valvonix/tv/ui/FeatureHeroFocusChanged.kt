/*
 * Focus-change callback for a hero card: it copies the focused flag into shared state and, when
 * focus arrives, records this card as active before notifying the section.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import ir.valvonix.tv.data.ContentCard

internal class FeatureHeroFocusChanged(
    private val card: ContentCard,
    private val onSectionFocused: () -> Unit,
    private val focusedState: MutableState<Boolean>,
    private val activeState: MutableState<ContentCard?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focusedState.value = focusState.isFocused
        if (focusState.isFocused) {
            activeState.value = card
            onSectionFocused()
        }
    }
}
