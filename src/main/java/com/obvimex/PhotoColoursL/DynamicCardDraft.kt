/*
 * Groups a dynamic card's text, font, title size and image scale and offset; initial takes title
 * and subtitle from metadata and uses fixed defaults otherwise.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.ui.geometry.Offset

internal data class DynamicCardDraft(
    val title: String,
    val subtitle: String,
    val fontStyle: DynamicCardFontStyle,
    val titleSize: Float,
    val imageScale: Float,
    val imageOffset: Offset,
) {
    companion object {
        /**
         * No other metadata field is read here.
         */
        fun initial(metadata: DynamicCardMetadata): DynamicCardDraft {
            return DynamicCardDraft(
                title = metadata.title,
                subtitle = metadata.subtitle,
                fontStyle = DynamicCardFontStyle.Editorial,
                titleSize = 28f,
                imageScale = 1f,
                imageOffset = Offset.Zero,
            )
        }
    }
}
