/*
 * Jumps pagerState to page index, and must run inside a coroutine.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun homeScreenScrollToPage(
    pagerState: PagerState,
    index: Int,
) {
    pagerState.scrollToPage(index)
}
