/*
 * Smoothly scrolls the detail scroll state back to the top and suspends until it finishes.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.ScrollState

internal suspend fun detailScreenScrollReset(detailScrollState: ScrollState) {
    detailScrollState.animateScrollTo(0)
}
