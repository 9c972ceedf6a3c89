/*
 * Pairs a hex text label with a Compose Color, and provides a fixed list of six swatches shared
 * through the companion object.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.ui.graphics.Color

data class PaletteSwatch(val hex: String, val color: Color) {
    companion object {
        /**
         * Each hex string repeats the RGB digits of its Color, which is given full alpha; nothing
         * checks that the two agree.
         */
        val placeholder = listOf(
            PaletteSwatch("#D9D8D4", Color(0xFFD9D8D4)),
            PaletteSwatch("#00103C", Color(0xFF00103C)),
            PaletteSwatch("#9D6B2B", Color(0xFF9D6B2B)),
            PaletteSwatch("#6C6259", Color(0xFF6C6259)),
            PaletteSwatch("#2A120F", Color(0xFF2A120F)),
            PaletteSwatch("#B9ADA0", Color(0xFFB9ADA0))
        )
    }
}
