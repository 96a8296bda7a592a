/*
 * Builds a focus callback that marks the card as active and then reports that its section is
 * focused.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import ir.valvonix.tv.data.ContentCard

internal fun ContentRowFocusAction(
    card: ContentCard,
    onSectionFocused: () -> Unit,
    activeState: MutableState<ContentCard?>,
): () -> Unit {
    return {
        activeState.value = card
        onSectionFocused()
    }
}
