/*
 * Adds lazy list rows that set the shared section state and mark the matching row as selected.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One button per (section key, label) pair; selecting a section clears the selected ticket.
fun LazyListScope.panelSectionItems(
    items: List<Pair<String, String>>,
    sectionState: MutableState<String>,
    selectedTicketState: MutableState<Long>
) {
    items(items) { (section, label) ->
        val selected = sectionState.value == section
        // Keyed on the section so each row keeps one click lambda across recompositions.
        val onClick = remember(section) {
            {
                sectionState.value = section
                // The reset runs on every click, even on the section already selected.
                selectedTicketState.value = 0L
            }
        }
        PanelButton(label, selected, onClick = onClick)
    }
}
