package ir.valvonix.tv.ui

/**
 * Holds one value so each chip sends its own value to onSelect.
 */
private class FilterChoiceClick(
  private val value: String,
  private val onSelect: (String) -> Unit,
) : () -> Unit {
  override fun invoke() {
    onSelect(value)
  }
}
