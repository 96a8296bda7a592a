/*
 * Click callback bound to one tab, which passes that tab to onTab.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.TvTab

internal class CategoryTabAction(
    private val onTab: (TvTab) -> Unit,
    private val tab: TvTab,
) : () -> Unit {
    override fun invoke() {
            onTab(tab)
        }
}
