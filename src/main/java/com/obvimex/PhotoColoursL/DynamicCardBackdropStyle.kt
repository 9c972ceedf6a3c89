/*
 * Turns one base colour into page and card colours: resolvedBase applies blends whose strengths
 * grow with the base's saturation and, when it is dark, with its lack of brightness, and each
 * public property then nudges that result slightly toward white, black or a fixed tint.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.ui.graphics.Color

internal data class DynamicCardBackdropStyle(
    val baseColor: Color,
) {
    private val resolvedBase: Color
        get() {
            val metrics = baseColor.dynamicCardMetrics()
            val washStrength = 0.11f + metrics.saturation * 0.18f
            val hazeStrength = 0.03f + metrics.saturation * 0.05f
            // Below brightness 0.58 the white lift grows: brightness 0.3 gives 0.04 + 0.18 * 0.28
            // = 0.0904, while at 0.58 or above it stays 0.04.
            val contrastLift = 0.04f + (0.18f * maxOf(0f, 0.58f - metrics.brightness))
            return baseColor
                .monochromeBlended(washStrength)
                .blendWith(Color(0xFFD4CFBA), hazeStrength)
                .blendWith(Color.White, contrastLift)
        }

    val pageGradient: List<Color>
        get() = listOf(
            resolvedBase.blendWith(Color.White, 0.14f),
            resolvedBase.blendWith(Color(0xFFD8D4C0), 0.05f),
            resolvedBase.blendWith(Color.Black, 0.055f),
        )

    val cardGradient: List<Color>
        get() = listOf(
            resolvedBase.blendWith(Color.White, 0.035f),
            resolvedBase.blendWith(Color(0xFFD5D0BB), 0.032f),
            resolvedBase.blendWith(Color.Black, 0.03f),
        )

    val cardFill: Color
        get() = resolvedBase.blendWith(Color(0xFFD2CCB6), 0.026f)

    val cardShadow: Color
        get() = resolvedBase.blendWith(Color.Black, 0.18f).copy(alpha = 0.16f)

    val chromeShade: Color
        get() = resolvedBase.blendWith(Color.Black, 0.07f)
}
