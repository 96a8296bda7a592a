package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress
import ir.valvonix.tv.launcher.LauncherChannelManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel : ViewModel() {
    private companion object {
        const val AUTO_COMPLETE_RATIO = 0.95
    }

    private val repository = EhsanRepository(
        tokenStore = TokenStore(ehsanApplicationContext),
        baseUrl = BuildConfig.BACKEND_URL,
        certificateSha256 = BuildConfig.BACKEND_CERT_SHA256
    )
    private val launcherChannels = LauncherChannelManager(ehsanApplicationContext)
    private val mutableState = MutableStateFlow(preservedState?.maskSecrets() ?: MainUiState())
    private val progressSaveMutex = Mutex()
    private val progressSaveJobs = mutableMapOf<String, Job>()
    private val lastSuccessfulProgress = mutableMapOf<String, Triple<Long, Long, Boolean>>()
    private val successfulProgressResets = mutableMapOf<String, String>()
    private var pairingJob: Job? = null

    fun saveProgress(
        selection: PlaybackSelection,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean
    ) {
        // A zero or negative duration is ignored, which also avoids dividing by zero.
        if (durationMs <= 0L) return
        // With a 6,000,000 ms duration, a position of 5,700,000 ms gives 0.95 and counts as
        // complete.
        val isComplete = completed || positionMs.toDouble() / durationMs >= AUTO_COMPLETE_RATIO
        // A completed item is saved at its full duration; otherwise the position is clamped.
        val persistedPositionMs = if (isComplete) durationMs else positionMs.coerceIn(0L, durationMs)
        // A position of 1,800,000 ms in 6,000,000 ms gives 30.0.
        val percent = ((persistedPositionMs.toDouble() / durationMs) * 100.0).toFloat()
            .coerceIn(0f, 100f)
        val normalizedEpisodeKey = selection.episodeKey.takeIf { it.isNotBlank() }
            ?: selection.episodeNo.toString()
        val key = "${selection.postId}:${selection.seasonNo}:$normalizedEpisodeKey:${selection.versionNo}"
        val updatedProgress = WatchProgress(
            selection.postId,
            selection.itemType,
            selection.seasonNo,
            selection.episodeNo,
            selection.versionNo,
            persistedPositionMs,
            durationMs,
            percent,
            isComplete,
            selection.episodeKey
        )
        // The new entry replaces any earlier one for the same episode and version, at the front.
        val updatedProgressList = listOf(updatedProgress) + mutableState.value.progress
            .filterNot {
                // A blank episode key falls back to the episode number, as in the save key, so old
                // and new entries compare equally.
                val progressEpisodeKey = it.episodeKey.ifBlank { it.episodeNo.toString() }
                it.postId == updatedProgress.postId &&
                    it.seasonNo == updatedProgress.seasonNo &&
                    progressEpisodeKey == normalizedEpisodeKey &&
                    it.versionNo == updatedProgress.versionNo
            }
        // A completed item leaves Continue Watching; otherwise it moves to the front.
        val optimisticContinue = if (updatedProgress.completed) {
            mutableState.value.continueItems.filterNot { it.id == selection.postId }
        } else {
            listOf(
                selection.detail.card.copy(progress = updatedProgress)
            ) + mutableState.value.continueItems.filterNot { it.id == selection.postId }
        }
        mutableState.value = mutableState.value.copy(
            progress = updatedProgressList,
            continueItems = optimisticContinue
        )
        val snapshot = Triple(persistedPositionMs, durationMs, isComplete)
        val resetId = selection.progressResetId
        // Nothing to send when the reset (if any) and this snapshot were both already accepted.
        if ((resetId.isBlank() || successfulProgressResets[key] == resetId) &&
            lastSuccessfulProgress[key] == snapshot
        ) return
        // Cancel any save still pending for the same item.
        progressSaveJobs.remove(key)?.cancel()
        lateinit var saveJob: Job
        // Started lazily so the job is stored in progressSaveJobs before its body can run and
        // compare itself against that entry.
        saveJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            // One lock for all keys, so only one progress request runs at a time.
            progressSaveMutex.withLock {
                // Only the job's own entry is removed; a newer save for the same key may already
                // have replaced it in the map.
                if (progressSaveJobs[key] === currentCoroutineContext()[Job]) {
                    progressSaveJobs.remove(key)
                }
                // Checked again under the lock because an earlier save for this key may have
                // succeeded while this one waited.
                val shouldSaveReset = !resetId.isBlank() &&
                    successfulProgressResets[key] != resetId
                if (shouldSaveReset || lastSuccessfulProgress[key] != snapshot) {
                    try {
                        repository.saveProgress(
                            selection,
                            persistedPositionMs,
                            durationMs,
                            isComplete,
                            shouldSaveReset
                        )
                        if (shouldSaveReset) successfulProgressResets[key] = resetId
                        lastSuccessfulProgress[key] = snapshot
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so a superseded save stops instead of being
                        // treated as a failed request.
                        throw error
                    } catch (_: Exception) {
                        // A failed save is not recorded, so a later call sends it again.
                    }
                }
            }
        }
        progressSaveJobs[key] = saveJob
        saveJob.start()
        // Clears the entry when the job ends, including when it is cancelled before it takes the
        // lock.
        saveJob.invokeOnCompletion {
            if (progressSaveJobs[key] === saveJob) progressSaveJobs.remove(key)
        }
    }

    fun canPlayOffline(): Boolean {
        val refreshHours =
            mutableState.value.config?.offlineEntitlementRefreshHours
                ?: 168
        return repository.canUseOffline(refreshHours)
    }

    fun logout() {
        pairingJob?.cancel()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(profileActionBusy = true)
            // Failures are ignored so the state is still reset and pairing still restarts.
            runCatching { repository.logout() }
            runCatching { launcherChannels.clear() }

            // The new state keeps only the config and the current site.
            mutableState.value = MainUiState(
                loading = false,
                config = mutableState.value.config,
                site = repository.currentSite()
            )

            startPairing()
        }
    }

    fun dismissNotice() {
        mutableState.value = mutableState.value.copy(
            noticeMessage = null,
            noticeDeduplicationToken = null
        )
    }
}
