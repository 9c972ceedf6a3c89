/*
 * Offers three card font choices, each with a display label and separate font families for title
 * and subtitle text.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.ui.text.font.FontFamily

enum class DynamicCardFontStyle(
    val displayName: String,
    val titleFamily: FontFamily,
    val subtitleFamily: FontFamily
) {
    Editorial("衬线", FontFamily.Serif, FontFamily.Serif),
    Rounded("圆角", FontFamily.SansSerif, FontFamily.SansSerif),
    /**
     * Clean uses the platform default family for both roles.
     */
    Clean("简洁", FontFamily.Default, FontFamily.Default)
}
