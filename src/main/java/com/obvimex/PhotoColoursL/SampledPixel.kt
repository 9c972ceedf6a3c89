/*
 * Scores one sampled pixel by its position, where 0.5 is the horizontal center. It uses Gaussian
 * weights for a lower subject area and an upper ambient area, scaled by the pixel's luminance and
 * saturation.
 */
package com.obvimex.PhotoColoursL

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

internal data class SampledPixel(
    val color: RgbColor,
    val normalizedX: Double,
    val normalizedY: Double
) {
    /**
     * Peaks at 1 at (0.5, 0.62), with spreads of 0.30 horizontally and 0.26 vertically.
     */
    private val subjectWeight: Double
        get() {
            val dx = (normalizedX - 0.5) / 0.30
            val dy = (normalizedY - 0.62) / 0.26
            return exp(-0.5 * (dx * dx + dy * dy))
        }

    val upperAmbientWeight: Double
        get() {
            val dx = (normalizedX - 0.5) / 0.42
            val dy = (normalizedY - 0.34) / 0.24
            return exp(-0.5 * (dx * dx + dy * dy)) *
                (0.35 + color.luminance * 0.75) *
                (1.0 - min(color.saturation, 0.58) * 0.22)
        }

    val ambientWeight: Double
        get() {
            // Pixels far from the subject keep a 0.18 floor.
            val centerBias = 0.18 + subjectWeight * 0.82
            val skyBias = 0.22 + color.luminance * 0.65
            // Adds weight only when luminance is above 0.45.
            val brightPaperBoost = 0.55 * max(0.0, color.luminance - 0.45)
            // Saturation is capped at 0.72, so the factor never falls below 0.7984.
            val saturationPenalty = 1.0 - 0.28 * min(color.saturation, 0.72)
            return (centerBias + upperAmbientWeight * skyBias + brightPaperBoost) * saturationPenalty
        }

    val isUpperAmbientCandidate: Boolean
        get() = normalizedY < 0.62 && color.luminance > 0.42 && color.saturation < 0.58
}
