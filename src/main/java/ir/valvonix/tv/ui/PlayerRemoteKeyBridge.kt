/*
 * Routes key events to one swappable handler; with none set, dispatch returns false.
 */
package ir.valvonix.tv.ui

import android.view.KeyEvent

object PlayerRemoteKeyBridge {
    @Volatile
    var handler: ((KeyEvent) -> Boolean)? = null

    fun dispatch(event: KeyEvent): Boolean = handler?.invoke(event) == true
}
