/*
 * Holds a color as three Double channels on a 0..1 scale, as the ×255 and ×31 scaling implies, and
 * derives saturation, luminance, hex text, a packed key, blends and distances from them.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal data class RgbColor(
    val red: Double,
    val green: Double,
    val blue: Double
) {
    val saturation: Double
        get() {
            val maxChannel = max(red, max(green, blue))
            val minChannel = min(red, min(green, blue))
            // HSV-style saturation is (max−min)/max, so (0.8, 0.4, 0.2) gives 0.75, and black
            // returns 0 instead of dividing by zero.
            return if (maxChannel > 0) (maxChannel - minChannel) / maxChannel else 0.0
        }

    /**
     * Luma weights that sum to 1, so white scores 1.0.
     */
    val luminance: Double
        get() = red * 0.299 + green * 0.587 + blue * 0.114

    val hexString: String
        get() {
            // Channels are clamped after rounding, so 1.2 becomes 306 and then 255.
            val r = (red * 255).roundToInt().coerceIn(0, 255)
            val g = (green * 255).roundToInt().coerceIn(0, 255)
            val b = (blue * 255).roundToInt().coerceIn(0, 255)
            return String.format(Locale.US, "#%02X%02X%02X", r, g, b)
        }

    /**
     * Packs five bits per channel as red<<10 | green<<5 | blue, so (1, 0, 0) gives 31·1024 =
     * 31744.
     */
    val quantizedKey: Int
        get() = ((red * 31).roundToInt() shl 10) or
            ((green * 31).roundToInt() shl 5) or
            (blue * 31).roundToInt()

    fun toColor(): Color = Color(red.toFloat(), green.toFloat(), blue.toFloat())

    /**
     * Linear interpolation: amount 0 keeps this color and amount 1 gives the other color.
     */
    fun blended(other: RgbColor, amount: Double): RgbColor {
        return RgbColor(
            red = red + (other.red - red) * amount,
            green = green + (other.green - green) * amount,
            blue = blue + (other.blue - blue) * amount
        )
    }

    /**
     * Squared distance with no square root, which still orders colors by nearness.
     */
    fun distanceSquared(other: RgbColor): Double {
        val dr = red - other.red
        val dg = green - other.green
        val db = blue - other.blue
        return dr * dr + dg * dg + db * db
    }
}
