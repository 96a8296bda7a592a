package ir.valvonix.tv.ui

/** نوع محتوای پیش‌فرض سطرهای فقط-کیفیت: همهٔ سطرها یک نوع دارند. */
internal object QualityOnlyNoContentType : (Any?) -> Any? {
    /**
     * Ignores the item and returns null, so every row shares one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
