/*
 * A no-argument click handler that passes the captured option to onSelected.
 */
package ir.valvonix.tv.ui

internal class OptionSelectAction<T>(
    private val onSelected: (T) -> Unit,
    private val option: T,
) : () -> Unit {
    override fun invoke() {
        onSelected(option)
    }
}
