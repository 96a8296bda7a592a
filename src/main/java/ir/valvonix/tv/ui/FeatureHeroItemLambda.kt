package ir.valvonix.tv.ui

class FeatureHeroItemLambda(
    private val items: List<*>,
) : (Int) -> Any? {
    // Items have no content type
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
