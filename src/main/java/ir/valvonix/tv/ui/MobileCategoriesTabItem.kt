/*
 * Draws one tab as a clickable tile in a lazy grid. The tile is a rounded panel with a fixed
 * width-to-height ratio, an optional cropped backdrop image filling it, and the label on a dark
 * translucent strip pinned to the bottom. Clicking the tile passes the tab to openTab.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.valvonix.tv.data.TvTab

internal class MobileCategoriesTabItem(
    private val items: List<TvTab>,
    private val openTab: (TvTab) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index must stay below items.size, or this lookup throws.
        val tab = items[index]
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.55f)
                .clip(RoundedCornerShape(14.dp))
                .background(Panel)
                .clickable(onClick = remember(openTab, tab) { { openTab(tab) } }),
            contentAlignment = Alignment.TopStart
        ) {
            // A blank backdrop skips the image, so only the Panel color shows behind the label.
            if (tab.backdrop.isNotBlank()) {
                AsyncImage(
                    model = tab.backdrop,
                    contentDescription = tab.label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // This is declared after the image so it draws on top of it; long labels wrap to two
            // lines and then end in an ellipsis.
            Text(
                tab.label,
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(
                    0xD90B0D12
                )).padding(horizontal = 8.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
        }
    }
}
