/*
 * Stores the given card in the shared pendingDelete state when invoked, replacing any card held
 * there.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState

import ir.valvonix.tv.data.ContentCard

class PendingDeleteAction(
    private val card: ContentCard,
    private val pendingDelete: MutableState<ContentCard?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = card
    }
}
