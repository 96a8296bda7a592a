package ir.valvonix.tv.ui

/**
 * Callable holding only the view model; all four arguments are forwarded unchanged.
 */
internal class FilterBrowseRef(
    private val viewModel: MainViewModel,
) : (String, String, Float, String) -> Unit {
    /**
     * minImdb stays a Float here and is never rounded before filterBrowse.
     */
    override fun invoke(genre: String, year: String, minImdb: Float, sort: String) {
        viewModel.filterBrowse(genre, year, minImdb, sort)
    }
}
