package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.valvonix.tv.data.MediaQuality

/** متن دکمه: حالت (دانلود/پخش) و نام کیفیت، یا برچسب آن اگر نام خالی باشد. */
@Composable
internal fun RowScope.QualityLabelContent(quality: MediaQuality, downloadMode: MutableState<Boolean>) {
    val mode = if (downloadMode.value) "دانلود" else "پخش"
    // A blank or whitespace-only quality name falls back to the label. If both are blank, only the
    // mode word shows.
    val qualityPart = quality.quality.ifBlank { quality.label }
    Text("$mode $qualityPart")
}
