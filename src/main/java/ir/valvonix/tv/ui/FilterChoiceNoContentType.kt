/*
 * Returns null as the content type for any filter string it is given.
 */
package ir.valvonix.tv.ui

private object FilterChoiceNoContentType : (String) -> Nothing? {
    override fun invoke(item: String): Nothing? = null
}
