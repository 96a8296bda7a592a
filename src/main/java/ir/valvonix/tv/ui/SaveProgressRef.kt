/*
 * Hands out saveProgress as a callback taking a selection, two Longs and a flag.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.PlaybackSelection

internal fun saveProgressRef(viewModel: MainViewModel): (PlaybackSelection, Long, Long, Boolean) -> Unit =
    viewModel::saveProgress
