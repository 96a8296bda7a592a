package ir.valvonix.tv.ui

private object MobileCategoriesNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for every input, so no item gets a key.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
