/*
 * Holds a colour's saturation and brightness together as two floats.
 */
package com.obvimex.PhotoColoursL

internal data class ColorMetrics(
    val saturation: Float,
    val brightness: Float,
)
