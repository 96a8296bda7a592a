package ir.valvonix.tv.ui

/**
 * What the player saves for each progress key: the position clamped into the duration, and a
 * completion that, once reached under a key, stays for every later save of that key.
 */
class PlaybackProgressTracker {
    data class Snapshot(val positionMs: Long, val durationMs: Long, val completed: Boolean)

    private val completedKeys = mutableSetOf<String>()
    private val replayStarts = mutableSetOf<String>()

    /**
     * Null while the duration is unknown; ExoPlayer reports that as a negative value.
     */
    fun capture(key: String, positionMs: Long, durationMs: Long, completed: Boolean): Snapshot? {
        if (durationMs <= 0L) return null
        if (completed) completedKeys += key
        return Snapshot(positionMs.coerceIn(0L, durationMs), durationMs, key in completedKeys)
    }

    fun isCompleted(key: String): Boolean = key in completedKeys

    /**
     * True once for each key and non-blank reset id, so the first ready state after "play from
     * start" is saved and carries the reset to the server.
     */
    fun shouldSaveReplayStart(key: String, progressResetId: String): Boolean =
        progressResetId.isNotBlank() && replayStarts.add("$key|$progressResetId")
}
