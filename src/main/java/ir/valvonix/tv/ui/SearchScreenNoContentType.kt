package ir.valvonix.tv.ui

// Default content type: every item maps to null.
private object SearchScreenNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every search result one shared content type.
     */
    override fun invoke(item: Any?) = null
}
