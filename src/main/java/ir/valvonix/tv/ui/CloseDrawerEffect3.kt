/*
 * Holds a DrawerState, and invoke suspends while the close animation runs.
 */
package ir.valvonix.tv.ui

import androidx.compose.material3.DrawerState

internal class CloseDrawerEffect3(private val drawerState: DrawerState) {
    suspend fun invoke() {
        drawerState.close()
    }
}
