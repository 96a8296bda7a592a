package ir.valvonix.tv.ui

// Default content type: every item maps to null.
private object OptionSectionNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null places every option under one shared content type.
     */
    override fun invoke(item: Any?) = null
}
