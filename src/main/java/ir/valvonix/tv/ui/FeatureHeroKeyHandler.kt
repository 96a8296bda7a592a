/*
 * Handles center and enter keys on a hero card, telling short presses from long ones with a
 * coroutine timer kept in pressJobState. Key down starts a 700 ms timer; on the "continue" row its
 * expiry flags a long press and stores the card in pendingRemoveState. Key up cancels the timer,
 * then either moves focus to deleteRequester after a 120 ms pause or, when nothing awaits removal,
 * continues or opens the card. Other keys and event types are left unconsumed.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FeatureHeroKeyHandler(
    private val inputScope: CoroutineScope,
    private val row: HomeRow,
    private val onContinue: (ContentCard) -> Unit,
    private val card: ContentCard,
    private val onOpen: (Long) -> Unit,
    private val pressJobState: MutableState<Job?>,
    private val longTriggeredState: MutableState<Boolean>,
    private val pendingRemoveState: MutableState<ContentCard?>,
    private val deleteRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        when (event.type) {
            KeyEventType.KeyDown -> {
                // Auto-repeated KeyDown events arrive while the key is held; the null check keeps
                // a single timer per press.
                if (pressJobState.value == null) {
                    longTriggeredState.value = false
                    // A long press on the "continue" row marks the card for removal
                    pressJobState.value = inputScope.launch {
                        delay(700L)
                        // On other rows the timer does nothing, so a long press still opens the
                        // card on release.
                        if (row.key == "continue") {
                            longTriggeredState.value = true
                            pendingRemoveState.value = card
                        }
                    }
                }
                return true
            }

            KeyEventType.KeyUp -> {
                pressJobState.value?.cancel()
                pressJobState.value = null
                if (longTriggeredState.value) {
                    inputScope.launch {
                        delay(120)
                        deleteRequester.requestFocus()
                    }
                } else if (pendingRemoveState.value == null) {
                    if (row.key == "continue") onContinue(card)
                    else onOpen(card.id)
                }
                return true
            }
        }
        return false
    }
}
