/*
 * Picks the first history entry for a post that was started or completed.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.WatchProgress

fun lastPlayedProgress(postId: Long, history: List<WatchProgress>) = history
	.firstOrNull { it.postId == postId && (it.positionMs > 0L || it.completed) }
