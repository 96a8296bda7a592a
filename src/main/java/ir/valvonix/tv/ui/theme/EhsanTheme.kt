/*
 * Builds one fixed dark Material 3 color scheme from a gold-and-black palette and wraps content in
 * MaterialTheme with it, so composables inside read these colors from MaterialTheme.colorScheme.
 */
package ir.valvonix.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Gold = Color(0xFFD6A552)
val DeepBlack = Color(0xFF070707)
val SurfaceBlack = Color(0xFF151515)
val SoftWhite = Color(0xFFF5F1E8)

/**
 * Color roles not named here keep darkColorScheme's default values.
 */
private val colors = darkColorScheme(
    primary = Gold,
    onPrimary = DeepBlack,
    secondary = Color(0xFFF0C978),
    background = DeepBlack,
    onBackground = SoftWhite,
    surface = SurfaceBlack,
    onSurface = SoftWhite,
    error = Color(0xFFFF6B6B),
)

@Composable
fun EhsanTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
