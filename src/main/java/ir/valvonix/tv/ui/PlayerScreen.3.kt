package ir.valvonix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.data.WatchProgress
import ir.valvonix.tv.data.matchesEpisode
import ir.valvonix.tv.ui.theme.gold
import kotlinx.coroutines.delay

private fun currentSelection(state: MutableState<PlaybackSelection>) = state.value

private fun currentDubbing(state: MutableState<String>) = state.value

/**
 * Blank keys fall back to number and title, so episode 3 titled "Pilot" gets the key "3:Pilot".
 * Two such episodes sharing both collide, and lookups return the first.
 */
private fun episodeKey(episode: Episode): String = episode.key.ifBlank { "${episode.number}:${episode.title}" }

@Composable
private fun LazyItemScope.dubbedOptionItem(
    requester: FocusRequester,
    currentDubbing: MutableState<String>
) {
    ChoiceButton(
        text = "زیرنویس خود نسخه دوبله",
        selected = currentDubbing.value == "dubbed",
        modifier = Modifier.focusRequester(requester)
    ) { currentDubbing.value = "dubbed" }
}

private fun seasonSelected(
    seasons: List<Season>,
    priorities: List<String>,
    watchProgress: List<WatchProgress>,
    currentSelection: MutableState<PlaybackSelection>,
    value: String
) {
    val season = seasons.firstOrNull { it.number.toString() == value } ?: return
    // A season without episodes is ignored.
    val episode = season.episodes.firstOrNull() ?: return
    // Keeps the current variant when this episode has a match, else takes the first available one.
    // With neither, the selection stays unchanged.
    val variant = episode.matchingVariant(currentSelection.value.variant)
        ?: episode.variants.firstOrNull { it.available }
        ?: return
    currentSelection.value = currentSelection.value.copy(
        season = season,
        episode = episode,
        variant = variant,
        quality = variant.qualities.preferredQuality(priorities) ?: currentSelection.value.quality,
        positionMs = watchProgress.firstOrNull {
            it.matchesEpisode(season, episode, variant.number)
        }?.positionMs ?: 0L
    )
}

private fun episodeSelected(
    episodes: List<Episode>,
    priorities: List<String>,
    watchProgress: List<WatchProgress>,
    currentSelection: MutableState<PlaybackSelection>,
    value: String
) {
    val episode = episodes.firstOrNull { episodeKey(it) == value } ?: return
    val variant = episode.matchingVariant(currentSelection.value.variant)
        ?: episode.variants.firstOrNull { it.available }
        ?: return
    currentSelection.value = currentSelection.value.copy(
        episode = episode,
        variant = variant,
        quality = variant.qualities.preferredQuality(priorities) ?: currentSelection.value.quality,
        positionMs = watchProgress.firstOrNull {
            // The copy is built from the old value, so this reads the season in effect before the
            // update. The season is not changed here.
            it.matchesEpisode(currentSelection.value.season, episode, variant.number)
        }?.positionMs ?: 0L
    )
}

// Reports a changed dubbing choice first, then hands over the chosen selection.
private fun applyOptions(
    initialDubbing: String,
    onDubbingChanged: (String) -> Unit,
    onApply: (PlaybackSelection) -> Unit,
    currentDubbing: MutableState<String>,
    currentSelection: MutableState<PlaybackSelection>
) {
    // The dubbing callback fires only on an actual change.
    if (currentDubbing.value != initialDubbing) {
        onDubbingChanged(currentDubbing.value)
    }
    onApply(currentSelection.value)
}

@Composable
private fun PlayerQualityOptions(
    selection: PlaybackSelection,
    onQuality: (MediaQuality) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waits so item 0, which holds the requester, can be laid out. requestFocus throws while
        // the requester is unattached, including on an empty list, and that failure is swallowed.
        delay(120)
        runCatching { focus.requestFocus() }
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.94f))
            .padding(horizontal = 24.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("کیفیت پخش", color = gold, fontSize = 20.sp)
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(
                count = selection.variant.qualities.size,
                key = { index -> selection.variant.qualities[index].url }
            ) { index ->
                val quality = selection.variant.qualities[index]
                ChoiceButton(
                    text = quality.label,
                    selected = quality.label == selection.quality.label,
                    modifier = if (index == 0) Modifier.focusRequester(focus) else Modifier
                ) { onQuality(quality) }
            }
        }
        ChoiceButton(text = "↩  بازگشت", selected = false, onClick = onDismiss)
    }
}
