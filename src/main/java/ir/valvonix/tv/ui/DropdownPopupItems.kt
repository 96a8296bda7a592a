/*
 * Supplies per-index content for a dropdown's lazy list. Each option becomes a ChoiceAction marked
 * selected by its value, with a click object remembered against the select callback, the option,
 * the close flag and the dismiss callback.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ir.valvonix.tv.data.FilterOption

internal fun dropdownPopupItems(
    items: List<FilterOption>,
    isSelected: (String) -> Boolean,
    onSelect: (FilterOption) -> Unit,
    closeAfterSelect: Boolean,
    onDismiss: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val option = items[index]
    ChoiceAction(
        label = option.label,
        selected = isSelected(option.value),
        onClick = remember(onSelect, option, closeAfterSelect, onDismiss) {
            DropdownOptionClick(onSelect, option, closeAfterSelect, onDismiss)
        },
    )
}
