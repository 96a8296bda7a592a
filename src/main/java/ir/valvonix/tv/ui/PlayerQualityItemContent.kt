/*
 * Draws one row of a lazy list of quality choices as a ChoiceButton. The row whose URL matches the
 * current selection is marked selected and gets the focus requester, so it can take focus.
 * Clicking any row passes its item to onQuality.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.PlaybackSelection

class PlayerQualityItemContent(
    private val items: List<MediaQuality>,
    private val selection: PlaybackSelection,
    private val focusRequester: FocusRequester,
    private val onQuality: (MediaQuality) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Falls back from label, to quality, to a fixed text, whenever each is blank.
        val label = item.label.ifBlank { item.quality }.ifBlank { "کیفیت" }
        val isSelected = item.url == selection.quality.url
        val rowModifier = if (isSelected) Modifier.focusRequester(focusRequester) else Modifier
        // Keyed on onQuality and item, so the same lambda is reused across recompositions.
        val onClick = remember(onQuality, item) { { onQuality(item) } }
        ChoiceButton(
            text = label,
            selected = isSelected,
            modifier = rowModifier,
            onClick = onClick
        )
    }
}
