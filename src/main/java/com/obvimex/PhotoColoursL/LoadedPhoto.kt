/*
 * Bundles a photo's URI, decoded bitmap, palette swatches, ambient colour and card metadata; the
 * motion video URI and its diagnostics default to null.
 */
package com.obvimex.PhotoColoursL

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.Color

data class LoadedPhoto(
    val uri: Uri,
    val bitmap: Bitmap,
    val swatches: List<PaletteSwatch>,
    val ambientColor: Color,
    val metadata: DynamicCardMetadata,
    val motionVideoUri: Uri? = null,
    val motionDiagnostics: MotionPhotoDiagnostics? = null
)
