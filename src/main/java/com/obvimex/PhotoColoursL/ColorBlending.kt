package com.obvimex.PhotoColoursL

import androidx.compose.ui.graphics.Color

/**
 * Linear per channel, alpha included: amount 0 gives this colour, 1 gives other.
 */
internal fun Color.blendWith(other: Color, amount: Float): Color {
    return Color(
        red = red + (other.red - red) * amount,
        green = green + (other.green - green) * amount,
        blue = blue + (other.blue - blue) * amount,
        alpha = alpha + (other.alpha - alpha) * amount,
    )
}

/**
 * HSV saturation and brightness, both 0..1; black counts as unsaturated rather than dividing by
 * zero.
 */
internal fun Color.dynamicCardMetrics(): ColorMetrics {
    val maxChannel = maxOf(red, green, blue)
    val minChannel = minOf(red, green, blue)
    return ColorMetrics(
        saturation = if (maxChannel > 0f) (maxChannel - minChannel) / maxChannel else 0f,
        brightness = maxChannel,
    )
}

/**
 * Moves the colour toward its own grey by strength, with the same luminance weights as RgbColor.
 */
internal fun Color.monochromeBlended(strength: Float): Color {
    val grey = red * 0.299f + green * 0.587f + blue * 0.114f
    return blendWith(Color(red = grey, green = grey, blue = grey, alpha = alpha), strength)
}
