/*
 * Shows TV tabs as a grid of focusable image tiles, and clicking a tile passes its tab to onTab.
 * Each tile keeps its own focus flag, set by onFocusChanged and read by the scale, border and
 * tint. Inside a tile the backdrop image, the tint layer and the label bar are stacked in that
 * order, so later layers draw over earlier ones.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.valvonix.tv.data.TvTab
import ir.valvonix.tv.ui.theme.SurfaceBlack

@Composable
internal fun CategoriesScreen(items: List<TvTab>, onTab: (TvTab) -> Unit) {
    // Adaptive columns fit as many columns as the width allows, each at least 240dp wide, so a
    // 1000dp-wide grid gets four columns of 250dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(240.dp),
    ) {
        items(items) { tab ->
            var focused by remember { mutableStateOf(false) }

            // Adaptive cells can be wider than 240dp, so this box fills the cell and centres the
            // fixed-size tile in it.
            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .width(240.dp)
                        .height(94.dp)
                        .onFocusChanged { focused = it.isFocused }
                        .graphicsLayer {
                            // The scale is applied only at draw time and does not change layout,
                            // so neighbouring tiles don't shift; a focused 240dp tile draws about
                            // 253dp wide.
                            val scale = if (focused) 1.055f else 1f
                            scaleX = scale
                            scaleY = scale
                        }
                        .border(
                            2.dp,
                            if (focused) Color.White else Color.Transparent,
                            RoundedCornerShape(14.dp),
                        )
                        .clip(RoundedCornerShape(14.dp))
                        .background(SurfaceBlack)
                        .clickable { onTab(tab) }
                        .focusable(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // With a blank backdrop no image is loaded, and the tile shows only the
                    // SurfaceBlack background under the tint.
                    if (tab.backdrop.isNotBlank()) {
                        AsyncImage(
                            model = tab.backdrop,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // Translucent orange tint while focused, dark shade otherwise
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                if (focused) Color(0x77FF7A00)
                                else Color.Black.copy(alpha = 0.34f)
                            ),
                    )
                    // The label is declared last, so it draws over the image and tint; long labels
                    // stop at two lines and end with an ellipsis.
                    Text(
                        text = tab.label,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.68f))
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
