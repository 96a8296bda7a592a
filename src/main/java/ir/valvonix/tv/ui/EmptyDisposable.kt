/*
 * Compose effect result whose disposal does nothing at all.
 */
package ir.valvonix.tv.ui

internal class EmptyDisposable : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() = Unit
}
