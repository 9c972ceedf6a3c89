/*
 * Pairs a motion video URI with the MotionPhotoDiagnostics record that goes with it.
 */
package com.obvimex.PhotoColoursL

import android.net.Uri

data class MotionPhotoPayload(
    val videoUri: Uri,
    val diagnostics: MotionPhotoDiagnostics
)
