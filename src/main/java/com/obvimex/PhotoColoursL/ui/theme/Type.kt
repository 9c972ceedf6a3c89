package com.obvimex.PhotoColoursL.ui.theme

import androidx.compose.material3.Typography

/**
 * The plain Material 3 type scale; the screens set their own sizes where they differ.
 */
val Typography = Typography()
