/*
 * Averages a group of colors by keeping running channel sums and a count, so colors can be added
 * one at a time and the mean read at any point.
 */
package com.obvimex.PhotoColoursL

internal class QuantizedBucket {
    private var totalRed = 0.0
    private var totalGreen = 0.0
    private var totalBlue = 0.0
    var count = 0
        private set

    val average: RgbColor get() {
        // An empty bucket returns black rather than dividing by zero.
        if (count == 0) return RgbColor(0.0, 0.0, 0.0)
        return RgbColor(
            red = totalRed / count,
            green = totalGreen / count,
            blue = totalBlue / count
        )
    }

    fun add(color: RgbColor) {
        totalRed += color.red
        totalGreen += color.green
        totalBlue += color.blue
        count++
    }
}
