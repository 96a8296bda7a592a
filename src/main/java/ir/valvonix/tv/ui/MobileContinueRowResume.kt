/*
 * Calls resume with the captured card when invoked, binding one card to a no-argument action.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class MobileContinueRowResume(
    private val resume: (ContentCard) -> Unit,
    private val card: ContentCard,
) : () -> Unit {
    override fun invoke() {
        resume.invoke(this.card)
    }
}
