package com.obvimex.PhotoColoursL

import androidx.compose.ui.graphics.Color

/**
 * Linear per channel, alpha included: amount 0 gives this colour, 1 gives other.
 */
internal fun Color.blendWith(other: Color, amount: Float): Color {
    // Alpha blends too, so blending toward a transparent colour fades the result as well as
    // shifting it.
    return Color(
        red = red + (other.red - red) * amount,
        green = green + (other.green - green) * amount,
        blue = blue + (other.blue - blue) * amount,
        alpha = alpha + (other.alpha - alpha) * amount,
    )
}

private fun Color.toRgbColor() = RgbColor(red = red.toDouble(), green = green.toDouble(), blue = blue.toDouble())

/**
 * HSV saturation and brightness, both 0..1, with the palette's own saturation measure.
 */
internal fun Color.dynamicCardMetrics(): ColorMetrics {
    // Brightness is the largest channel, the HSV value: (0.2, 0.6, 0.4) gives 0.6.
    return ColorMetrics(
        saturation = toRgbColor().saturation.toFloat(),
        brightness = maxOf(red, green, blue),
    )
}

/**
 * Moves the colour toward its own grey, the palette's luminance, by strength.
 */
internal fun Color.monochromeBlended(strength: Float): Color {
    val grey = toRgbColor().luminance.toFloat()
    // The grey keeps this colour's alpha, so only the channels move; strength 1 gives the plain
    // grey.
    return blendWith(Color(red = grey, green = grey, blue = grey, alpha = alpha), strength)
}
