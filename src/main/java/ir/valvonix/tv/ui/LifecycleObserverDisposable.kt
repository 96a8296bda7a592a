/*
 * Compose effect cleanup that unregisters the given observer from the owner's lifecycle when the
 * effect leaves composition.
 */
package ir.valvonix.tv.ui

import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
