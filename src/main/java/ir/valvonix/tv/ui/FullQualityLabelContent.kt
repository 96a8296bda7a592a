/*
 * Builds the button text from the mode word and the quality name.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.valvonix.tv.data.MediaQuality

@Composable
internal fun RowScope.FullQualityLabelContent(quality: MediaQuality, downloadMode: MutableState<Boolean>) {
    val mode = if (downloadMode.value) "دانلود" else "پخش"
    // An empty or whitespace-only name falls back to the quality's label.
    val qualityPart = quality.quality.ifBlank { quality.label }
    Text("$mode $qualityPart")
}
