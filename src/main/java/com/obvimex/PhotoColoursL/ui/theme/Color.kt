/*
 * Opaque ARGB palette constants that Theme.kt assigns to Material 3 colour roles.
 */
package com.obvimex.PhotoColoursL.ui.theme

import androidx.compose.ui.graphics.Color

val Mist = Color(0xFFF4F6FB)
val Ink = Color(0xFF1F2533)
val Slate = Color(0xFF667085)
val Moss = Color(0xFF7D9B73)
val Olive = Color(0xFF9ABA8C)
val Sand = Color(0xFFC7B094)
val Paper = Color(0xFFFFFFFF)
