package ir.valvonix.tv.ui

private object MobileCategoriesNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every input, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
