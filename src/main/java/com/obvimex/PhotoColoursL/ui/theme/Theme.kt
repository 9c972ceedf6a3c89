/*
 * Builds a single light Material 3 colour scheme from the palette and wraps the given content in
 * MaterialTheme with it and Typography, so composables inside read these colours through
 * MaterialTheme.
 */
package com.obvimex.PhotoColoursL.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not named here keep the lightColorScheme defaults.
 */
private val PhotoColorsScheme = lightColorScheme(
    primary = Moss,
    onPrimary = Paper,
    secondary = Sand,
    onSecondary = Paper,
    tertiary = Olive,
    onTertiary = Ink,
    background = Mist,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
)

@Composable
fun PhotoColorsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = PhotoColorsScheme,
        typography = Typography,
        content = content,
    )
}
