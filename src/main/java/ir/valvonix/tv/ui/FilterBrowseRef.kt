package ir.valvonix.tv.ui

/**
 * Callable holding only the view model; all four arguments are forwarded unchanged.
 */
internal class FilterBrowseRef(
    private val viewModel: MainViewModel,
) : (String, String, Float, String) -> Unit {
    /**
     * Year stays a Float here and is never rounded before filterBrowse.
     */
    override fun invoke(contentType: String, category: String, year: Float, sort: String) {
        viewModel.filterBrowse(contentType, category, year, sort)
    }
}
