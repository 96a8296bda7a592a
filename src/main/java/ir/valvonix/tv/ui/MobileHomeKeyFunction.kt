/*
 * Looks up the home row at index and returns its key.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.HomeRow

class MobileHomeKeyFunction(
    private val key: (HomeRow) -> Any,
    private val items: List<HomeRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
