/*
 * Holds one feedback item, a Compose vector icon paired with its message text.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.ui.graphics.vector.ImageVector

data class DynamicCardFeedback(val icon: ImageVector, val text: String)
