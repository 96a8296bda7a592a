/*
 * Maps each mobile navigation destination to a title, symbol, the MainPage values it highlights,
 * and the MainViewModel call that opens it.
 */
package ir.valvonix.tv.ui

enum class MobileDestination(val title: String, val symbol: String) {
    HOME("خانه", "⌂"),
    WATCHLIST("لیست تماشا", "☆"),
    CATEGORIES("دسته‌بندی", "▦"),
    PROFILE("حساب کاربری", "◎");

    fun matches(page: MainPage): Boolean = when (this) {
        // DETAIL also counts as HOME, so the home item stays selected on detail pages.
        HOME -> page == MainPage.HOME || page == MainPage.DETAIL
        WATCHLIST -> page == MainPage.WATCHLIST
        CATEGORIES -> page == MainPage.BROWSE
        PROFILE -> page == MainPage.PROFILE
    }

    fun open(vm: MainViewModel) {
        when (this) {
            HOME -> vm.goHome()
            WATCHLIST -> vm.showWatchlist()
            CATEGORIES -> {
                val tab = vm.state.value.tabs.firstOrNull()
                // With no tabs loaded, categories falls back to home.
                if (tab != null) vm.openTab(tab) else vm.goHome()
            }
            PROFILE -> vm.showProfile()
        }
    }
}
