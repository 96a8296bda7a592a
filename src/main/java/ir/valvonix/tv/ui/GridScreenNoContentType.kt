package ir.valvonix.tv.ui

// Default content type: every item maps to null.
private object GridScreenNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every grid item one shared content type.
     */
    override fun invoke(item: Any?) = null
}
