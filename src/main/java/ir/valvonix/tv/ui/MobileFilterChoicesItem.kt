/*
 * Draws one filter choice of a lazy list as a button, taken by index from a list of value and
 * label pairs and highlighted when its value equals the selected one.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class MobileFilterChoicesItem(
    private val items: List<Pair<String, String>>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
            // The index must lie within items, or the lookup throws.
            val item = items[index]
            val (value, label) = item
            // The click handler is remembered per onSelect and value, so recompositions reuse it.
            // The container is Orange only for the choice whose value equals selected, and Panel
            // otherwise.
            Button(
                onClick = remember(onSelect, value) { MobileFilterChoiceClick(onSelect, value) },
                contentPadding = PaddingValues(horizontal = 11.dp, vertical = 7.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (selected == value) Orange else Panel),
            ) {
                with(MobileFilterChoiceLabel(label = label, selected = selected, value = value)) { invoke() }
            }
    }
}
