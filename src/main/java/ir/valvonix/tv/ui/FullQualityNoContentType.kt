package ir.valvonix.tv.ui

/** نوع محتوای پیش‌فرض ردیف‌های کیفیت: همهٔ ردیف‌ها یک نوع دارند. */
internal object FullQualityNoContentType : (Any?) -> Any? {
    /**
     * Ignores the item and returns null, so every row shares one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
