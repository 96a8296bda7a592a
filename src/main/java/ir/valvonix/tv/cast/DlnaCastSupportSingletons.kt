package ir.valvonix.tv.cast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds composable lambdas created once, so every composition reuses the same instances.
 */
object DlnaCastSupportSingletons {
    // Label of the close button
    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("بستن")
    }

    // Title of the cast dialog
    internal val castDialogTitle: @Composable () -> Unit = {
        Text("پخش روی تلویزیون")
    }
}
