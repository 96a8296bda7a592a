package ir.valvonix.tv.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: EhsanRepository,
    private val playbackPreferences: SharedPreferences,
) : ViewModel() {

    private val mutableState = MutableStateFlow(MainUiState())

    // Resumes a title from its saved progress, or opens its detail page when it was watched to the end.
    private fun continueWatching(postId: Long, knownProgress: WatchProgress?) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, errorMessage = null)
            runCatching {
                val detail = repository.details(postId)
                // A progress passed in by the caller wins; otherwise the first stored entry is
                // used, and none at all ends in an error.
                val progress = knownProgress
                    ?: repository.progress(postId).firstOrNull()
                    ?: error("زمان ادامه تماشا پیدا نشد.")
                val playback = detail.playback
                val season = playback?.seasons?.firstOrNull { it.number == progress.seasonNo }
                // The episode key is matched only when it is non-blank; otherwise, or when no key
                // matches, the episode number decides.
                val episode = season?.episodes?.firstOrNull { progress.episodeKey.isNotBlank() && it.key == progress.episodeKey }
                    ?: season?.episodes?.firstOrNull { it.number == progress.episodeNo }
                // Without a matching episode, the film's own versions are used.
                val variants = episode?.variants ?: playback?.filmVersions.orEmpty()
                // The saved version is kept only while it is available; otherwise the first
                // available one plays.
                val variant = variants.firstOrNull { it.number == progress.versionNo && it.available }
                    ?: variants.firstOrNull { it.available }
                    ?: error("نسخه قابل پخش پیدا نشد.")
                val preferredQuality = listOf(
                    playbackPreferences.getString("quality_1", "720") ?: "720",
                    playbackPreferences.getString("quality_2", "480") ?: "480",
                    playbackPreferences.getString("quality_3", "1080") ?: "1080",
                )
                // Preference slots are tried in order (defaults 720, then 480, then 1080) as
                // substrings of quality or label, so "720" matches "720p"; with no match the first
                // listed quality is taken.
                val quality = preferredQuality.firstNotNullOfOrNull { preference ->
                    variant.qualities.firstOrNull { quality ->
                        quality.quality.contains(preference) || quality.label.contains(preference)
                    }
                } ?: variant.qualities.firstOrNull()
                    ?: error("کیفیت قابل پخش پیدا نشد.")
                val selection = PlaybackSelection(detail, season, episode, variant, quality, progress.positionMs)
                selection to progress
            }
                .onSuccess { (selection, progress) ->
                    if (progress.completed || progress.percent >= 95) {
                        val currentState = mutableState.value
                        val detail = selection.detail
                        // Drops entries for the same post, season, episode and version so the
                        // finished entry appears once, at the front.
                        val updatedProgress = currentState.progress.filterNot {
                            it.postId == progress.postId &&
                                it.seasonNo == progress.seasonNo &&
                                (if (progress.episodeKey.isNotBlank()) {
                                    it.episodeKey == progress.episodeKey
                                } else {
                                    it.episodeNo == progress.episodeNo
                                }) &&
                                it.versionNo == progress.versionNo
                        }
                        mutableState.value = currentState.copy(
                            loading = false,
                            page = MainPage.DETAIL,
                            detail = detail,
                            progress = listOf(progress) + updatedProgress,
                            playback = null,
                            playError = "آخرین قسمت تا پایان دیده شده است (۱۰۰٪).",
                        )
                    } else {
                        mutableState.value = mutableState.value.copy(loading = false, playback = selection)
                    }
                }
                .onFailure(::showError)
        }
    }

    fun consumeResumeSelection() {
        // Clears the pending selection so it does not start playback again.
        mutableState.value = mutableState.value.copy(playback = null)
    }

    fun search(query: String) {
        // " a " trims to one character and is rejected without setting loading.
        if (query.trim().length < 2) {
            mutableState.value = mutableState.value.copy(errorMessage = "حداقل دو حرف وارد کنید.")
            return
        }
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, errorMessage = null)
            runCatching { repository.search(query.trim()) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(loading = false, page = MainPage.SEARCH, search = it)
                }
                .onFailure(::showError)
        }
    }
}
