/*
 * Adapts a two-argument key function into a per-index key lookup.
 */
package ir.valvonix.tv.ui

class FeatureHeroItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
