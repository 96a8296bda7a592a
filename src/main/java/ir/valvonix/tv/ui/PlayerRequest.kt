package ir.valvonix.tv.ui

import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress

/**
 * What the app hands the player: the selection to start with and the title's saved progress.
 */
data class PlayerRequest(
    val selection: PlaybackSelection,
    val progress: List<WatchProgress>,
)
