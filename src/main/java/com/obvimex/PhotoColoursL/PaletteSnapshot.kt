/*
 * Pairs the extracted swatch list with a single ambient colour.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.ui.graphics.Color

data class PaletteSnapshot(
    val swatches: List<PaletteSwatch>,
    val ambientColor: Color
)
