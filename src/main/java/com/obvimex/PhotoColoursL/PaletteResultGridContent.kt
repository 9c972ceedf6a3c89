/*
 * Renders a palette result as a centred column: a status label while extraction runs, then a fixed
 * three-column grid of swatch buttons that each pass their hex string to the copy callback. All
 * inputs arrive through the constructor, so Content() only reads them. The caller sets the grid
 * height because user scrolling is disabled.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class PaletteResultGridContent(
    private val isExtractingPalette: Boolean,
    private val gridHeight: Dp,
    private val swatches: List<PaletteSwatch>,
    private val onCopyHex: (String) -> Unit
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The label only appears during extraction, and the grid still draws below it with
            // whatever swatches are current.
            if (isExtractingPalette) {
                Text(
                    text = "提取中...",
                    modifier = Modifier.padding(bottom = 10.dp),
                    color = Color.White,
                    fontSize = 13.sp
                )
            }

            // With a fixed height and no user scrolling, rows beyond gridHeight cannot be scrolled
            // into view; for example, 7 swatches make three rows of 3, 3 and 1.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.height(gridHeight),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                userScrollEnabled = false
            ) {
                // Keying remember on the callback and the swatch keeps the same click lambda
                // across recompositions until one of them changes.
                items(swatches) { swatch ->
                    PaletteSwatchButton(swatch, remember(onCopyHex, swatch) { { onCopyHex(swatch.hex) } })
                }
            }
        }
    }
}
