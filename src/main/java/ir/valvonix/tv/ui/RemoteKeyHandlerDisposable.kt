/*
 * Effect cleanup that clears the shared remote-key handler on the bridge, whichever screen
 * installed it.
 */
package ir.valvonix.tv.ui

internal class RemoteKeyHandlerDisposable : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        if (PlayerRemoteKeyBridge.handler != null) {
            PlayerRemoteKeyBridge.handler = null
        }
    }
}
