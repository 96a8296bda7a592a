/*
 * Draws each option as a ChoiceAction labelled by label and marked selected when it equals
 * selected. Clicking it passes the option to onSelected through a remembered OptionSelectAction.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class OptionSectionItemContent<T>(
    private val items: List<T>,
    private val label: (T) -> String,
    private val selected: T?,
    private val onSelected: (T) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = items.get(index)
        // The comparison uses equals, so duplicate options equal to selected are all marked
        // selected.
        ChoiceAction(
            label = label(option),
            selected = option == selected,
            onClick = remember<OptionSelectAction<T>>(
                onSelected,
                option,
                { OptionSelectAction(onSelected, option) },
            ),
        )
    }
}
