/*
 * Renders one card of a featured row inside a lazy list, which calls it with the item scope and an
 * index. Each card looks up its ContentCard by index and keeps its own focus, key-job and
 * long-press state. Focus movement, focus changes and key events go to separate handler objects,
 * each built once per set of keys through remember. The first card registers firstItemRequester so
 * focus can enter the row there. isFocused is handed to the focus-change handler and drives the
 * gold border and the lighter overlay.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.ui.theme.Gold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Composable lambda of the shape (LazyItemScope, Int) -> Unit, so an instance can be passed
 * directly as an indexed item content block. pendingRemoveState and deleteRequester are shared by
 * every card and reach each card's key handler.
 */
class FeatureHeroItemsIndexedContent(
    private val items: List<ContentCard>,
    private val firstItemRequester: FocusRequester,
    private val previousRowRequester: FocusRequester,
    private val nextRowRequester: FocusRequester,
    private val activeState: MutableState<ContentCard?>,
    private val onSectionFocused: () -> Unit,
    private val inputScope: CoroutineScope,
    private val row: HomeRow,
    private val onContinue: (ContentCard) -> Unit,
    private val onOpen: (Long) -> Unit,
    private val pendingRemoveState: MutableState<ContentCard?>,
    private val deleteRequester: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // Index must lie in 0 until items.size, otherwise this throws; the lazy list's item count
        // has to match this list.
        val item = items[index]
        // Focus, key-job and long-press flags are kept per card so they outlive recomposition of that
        // card.
        val isFocused = remember { mutableStateOf(false) }
        val keyJobState = remember { mutableStateOf<Job?>(null) }
        val longTriggeredState = remember { mutableStateOf(false) }
        // The requester, focus properties, focus-change and key modifiers all come before
        // focusable(), so they attach to the focus target it creates.
        Box(
            modifier = Modifier
                .width(190.dp)
                .height(108.dp)
                .then(if (index == 0) Modifier.focusRequester(firstItemRequester) else Modifier)
                .focusProperties(
                    remember(
                        previousRowRequester,
                        nextRowRequester
                    ) {
                        // Keyed on both requesters, so a new properties object is built only when
                        // one of them changes, not on every recomposition.
                        FeatureHeroFocusProperties(
                            previousRowRequester,
                            nextRowRequester
                        )
                    }
                )
                .onFocusChanged(
                    remember(
                        item,
                        activeState,
                        onSectionFocused
                    ) {
                        // isFocused is not a remember key; it is a remembered holder whose
                        // identity stays the same for this card, so the handler keeps writing to
                        // the same state.
                        FeatureHeroFocusChanged(item, onSectionFocused, isFocused, activeState)
                    }
                )
                .border(
                    width = 3.dp,
                    color = Gold.takeIf {
                        // takeIf yields Gold only while focused, otherwise null, and the elvis
                        // falls back to white at 28% alpha.
                        isFocused.value
                    } ?: Color.White.copy(alpha = 0.28f),
                    shape = RoundedCornerShape(10.dp)
                )
                .clip(RoundedCornerShape(10.dp))
                .onPreviewKeyEvent(
                    remember(
                        inputScope,
                        row,
                        item,
                        onContinue,
                        onOpen
                    ) {
                        // The job and long-press states are passed as holders, so the handler can
                        // update them across key events without being recreated.
                        FeatureHeroKeyHandler(
                            inputScope,
                            row,
                            onContinue,
                            item,
                            onOpen,
                            keyJobState,
                            longTriggeredState,
                            pendingRemoveState,
                            deleteRequester
                        )
                    }
                )
                .focusable(),
            contentAlignment = Alignment.TopStart
        ) {
            // Uses the backdrop unless it is blank, for example "" or "  ", in which case the
            // poster is loaded instead; Crop fills the 190 by 108 card without letterboxing.
            AsyncImage(
                model = item.backdrop.ifBlank { item.poster },
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // Dim overlay, lighter while the card is focused
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = Color.Black.copy(alpha = if (isFocused.value) 0.18f else 0.43f)
                    )
            )
            // The rating badge appears only when there is a non-blank rating, placed in the
            // top-right corner with 7 dp of padding.
            if (item.imdb.isNotBlank()) {
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(7.dp)
                ) {
                    RatingBadge(item.imdb)
                }
            }
            // The title sits on a 62% black strip across the bottom, kept to one line and ending
            // in an ellipsis, so long titles never push past the card height.
            Text(
                text = item.title,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        color = Color.Black.copy(alpha = 0.62f)
                    )
                    .padding(7.dp),
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
