/*
 * Stores the card in the shared pendingDelete state when invoked, replacing any card already
 * pending.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import ir.valvonix.tv.data.ContentCard

internal class MobileContinueRowDelete(
    private val card: ContentCard,
    private val pendingDelete: MutableState<ContentCard?>

) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = card
    }
}
