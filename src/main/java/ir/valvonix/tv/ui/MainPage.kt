/*
 * Enumerates ten page identifiers, from HOME through DETAIL, for the UI.
 */
package ir.valvonix.tv.ui

enum class MainPage {
	HOME, WATCHLIST, CATEGORIES, BROWSE, SEARCH, ADVANCED_SEARCH, PROFILE, SETTINGS, GUIDE, DETAIL
}
