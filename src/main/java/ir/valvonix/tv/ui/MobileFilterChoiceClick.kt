/*
 * Click handler that reports its fixed value to onSelect each time it is invoked.
 */
package ir.valvonix.tv.ui

internal class MobileFilterChoiceClick(
  private val onSelect: (String) -> Unit,
  private val value: String,
) : () -> Unit {
  override fun invoke() {
    onSelect(value)
  }
}
