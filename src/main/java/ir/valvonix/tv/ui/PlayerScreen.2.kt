package ir.valvonix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress
import ir.valvonix.tv.data.matchesEpisode
import ir.valvonix.tv.ui.theme.gold
import kotlinx.coroutines.delay

// Overlay for choosing subtitle appearance, season, episode and version before playback starts.
@Composable
private fun PlayerOptions(
    selection: PlaybackSelection,
    qualityPriority: List<String>,
    progress: List<WatchProgress>,
    onSelection: (PlaybackSelection) -> Unit,
    dubbedSubtitleMode: String,
    onDubbedSubtitleMode: (String) -> Unit,
    subtitleSize: String,
    onSubtitleSize: (String) -> Unit,
    subtitleBackground: String,
    onSubtitleBackground: (String) -> Unit,
    subtitleColor: String,
    onSubtitleColor: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Local draft keyed on `selection`: a new selection from the caller resets it, and edits reach
    // the caller only through the play button.
    var current by remember(selection) { mutableStateOf(selection) }
    // Also a draft, committed only on confirm, unlike the size, background and colour buttons
    // below, which report each tap at once.
    var subtitleMode by remember(dubbedSubtitleMode) { mutableStateOf(dubbedSubtitleMode) }

    val seasons = current.detail.playback?.seasons.orEmpty()
    val episodes = current.season?.episodes.orEmpty()
    // Versions of the current episode, or of the film when no episode is selected
    val versions = (current.episode?.variants ?: current.detail.playback?.filmVersions ?: listOf(current.variant)).filter { it.available }
    val confirmFocus = remember { FocusRequester() }

    // Runs once; the short delay lets the buttons be placed first, and `runCatching` swallows the
    // failure `requestFocus` raises if the requester is not yet attached.
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { confirmFocus.requestFocus() }
    }

    Column(modifier.fillMaxWidth().fillMaxHeight(0.92f).verticalScroll(rememberScrollState()).background(Color.Black.copy(alpha = 0.94f)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("زیرنویس نسخه دوبله", color = gold, fontSize = 20.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Initial focus lands here, on the first subtitle-mode button.
            item { ChoiceButton("نمایش زیرنویس فارسی", subtitleMode == "always", modifier = Modifier.focusRequester(confirmFocus)) { subtitleMode = "always" } }
            item { ChoiceButton("زیرنویس نسخه زیرنویس فارسی", subtitleMode == "subbed", onClick = { subtitleMode = "subbed" }) }
        }
        Text("ظاهر زیرنویس", color = gold, fontSize = 20.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            item { ChoiceButton("کوچک", subtitleSize == "small", onClick = { onSubtitleSize("small") }) }
            item { ChoiceButton("معمولی", subtitleSize == "normal", onClick = { onSubtitleSize("normal") }) }
            item { ChoiceButton("بزرگ", subtitleSize == "large", onClick = { onSubtitleSize("large") }) }
            item { ChoiceButton("سایه", subtitleBackground == "shadow", onClick = { onSubtitleBackground("shadow") }) }
            item { ChoiceButton("پس\u200cزمینه مشکی", subtitleBackground == "black", onClick = { onSubtitleBackground("black") }) }
            item { ChoiceButton("سفید", subtitleColor == "white", onClick = { onSubtitleColor("white") }) }
            item { ChoiceButton("زرد", subtitleColor == "yellow", onClick = { onSubtitleColor("yellow") }) }
            item { ChoiceButton("سبز", subtitleColor == "green", onClick = { onSubtitleColor("green") }) }
        }
        if (seasons.isNotEmpty()) {
            // Changing season picks its first episode that has an available variant, else its
            // first episode; the variant is kept if it matches, else the first available one. If
            // no quality can be chosen, the change is dropped.
            PlayerSelectionDropdown("فصل", seasons.map { it.number.toString() to it.title }, current.seasonNo.toString()) { value -> val nextSeason = seasons.firstOrNull { it.number.toString() == value } ?: return@PlayerSelectionDropdown; val nextEpisode = nextSeason.episodes.firstOrNull { episode -> episode.variants.any { it.available } } ?: nextSeason.episodes.firstOrNull() ?: return@PlayerSelectionDropdown; val nextVariant = matchingVariant(nextEpisode, current.variant) ?: nextEpisode.variants.firstOrNull { it.available } ?: return@PlayerSelectionDropdown; val nextQuality = preferredQuality(nextVariant.qualities, qualityPriority) ?: return@PlayerSelectionDropdown; current = current.copy(season = nextSeason, episode = nextEpisode, variant = nextVariant, quality = nextQuality) }
            // Picking an episode resumes from its saved position unless marked completed,
            // otherwise from 0. Quality falls back to the current one instead of rejecting the
            // change.
            PlayerSelectionDropdown("قسمت", episodes.map { episode ->
                val episodeVariant = matchingVariant(episode, current.variant)
                // Progress is looked up only for the variant matching the current one, so another
                // version's progress is not shown.
                val episodeEntry = episodeVariant?.let { selected -> progress.firstOrNull { item -> matchesEpisode(item, current.season, episode, selected.number) } }
                val episodeProgress = episodeEntry.progressPercent()
                val status = when {
                    // Completed or at least 95% counts as watched, e.g. 96 shows the tick; 40
                    // shows the percentage.
                    episodeEntry?.completed == true || episodeProgress >= 95 -> "  \u2713 دیده\u200cشده"
                    episodeProgress > 0 -> "  | پیشرفت: \u066a$episodeProgress"
                    else -> ""
                }
                episodeId(episode) to listOf(episode.title + status, episode.description).filter { it.isNotBlank() }.joinToString(" — ")
            }, current.episode?.let(::episodeId).orEmpty()) { value -> val nextEpisode = episodes.firstOrNull { episodeId(it) == value } ?: return@PlayerSelectionDropdown; val nextVariant = matchingVariant(nextEpisode, current.variant) ?: nextEpisode.variants.firstOrNull { it.available } ?: return@PlayerSelectionDropdown; val resume = progress.firstOrNull { matchesEpisode(it, current.season, nextEpisode, nextVariant.number) && !it.completed }; val nextQuality = preferredQuality(nextVariant.qualities, qualityPriority) ?: current.quality; current = current.copy(episode = nextEpisode, variant = nextVariant, quality = nextQuality, startPosition = resume?.positionMs ?: 0L) }
        }
        // The label falls back from the title to the joined labels, then to generic text, so no
        // entry is blank.
        PlayerSelectionDropdown("نسخه", versions.map { version -> version.key to version.title.ifBlank { version.labels.joinToString(" / ") }.ifBlank { "نسخه موجود" } }, current.variant.key) { value -> val nextVariant = versions.firstOrNull { it.key == value } ?: return@PlayerSelectionDropdown; val nextQuality = preferredQuality(nextVariant.qualities, qualityPriority) ?: current.quality; current = current.copy(variant = nextVariant, quality = nextQuality) }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            ChoiceButton("↩  بازگشت بدون تغییر", false, onClick = onDismiss)
            Spacer(Modifier.width(12.dp))
            // The subtitle mode is reported before the selection, so it is already set when the
            // selection is handled.
            ChoiceButton("▶  پخش با انتخاب\u200cهای بالا", true) { onDubbedSubtitleMode(subtitleMode); onSelection(current) }
        }
    }
}
