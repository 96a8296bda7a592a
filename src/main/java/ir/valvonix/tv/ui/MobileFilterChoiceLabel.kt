/*
 * Draws a filter choice's label in 11 sp text, black when selected equals value and white
 * otherwise. Both strings are fixed at construction, so a change in selection takes a new
 * instance.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class MobileFilterChoiceLabel(
  private val label: String,
  private val selected: String,
  private val value: String,
) {
  @Composable
  operator fun RowScope.invoke() {
    Text(
      label,
      color = if (selected == value) Color.Black else Color.White,
      fontSize = 11.sp,
    )
  }
}
