/*
 * Holds a DrawerState, and invoke suspends while that drawer animates open.
 */
package ir.valvonix.tv.ui

import androidx.compose.material3.DrawerState

internal class OpenDrawerEffect(private val drawerState: DrawerState) {
    suspend fun invoke() {
        drawerState.open()
    }
}
