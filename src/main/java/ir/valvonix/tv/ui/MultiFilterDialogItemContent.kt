/*
 * Renders one row of a lazy multi-select list as a checkbox with a right-aligned label, toggling
 * the row's value in the shared draft set. Tapping the row or the checkbox both write to draft, so
 * the checked state and the set stay in step.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class MultiFilterDialogItemContent(
    private val items: List<Pair<String, String>>,
    private val draft: MutableState<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid index into items; each pair is value then label.
        val (value, label) = items[index]
        // A click anywhere on the row flips membership: with draft {"a"} and value "a", one click
        // yields {} and the next yields {"a"}.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(draft, value) {
                    { draft.value = if (draft.value.contains(value)) draft.value - value else draft.value + value }
                })
                .padding(vertical = 5.dp),
        ) {
            val checked = draft.value.contains(value)
            // The checkbox sets membership from isChecked instead of flipping it, and remember
            // keyed on draft and value reuses the lambda across recompositions.
            Checkbox(checked, remember(draft, value) {
                { isChecked: Boolean -> draft.value = if (isChecked) draft.value + value else draft.value - value }
            })
            Text(text = label, modifier = Modifier.weight(1f), textAlign = TextAlign.Right)
        }
    }
}
