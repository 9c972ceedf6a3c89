/*
 * Keeps running RGB totals and a count so added colours can be averaged incrementally.
 */
package com.obvimex.PhotoColoursL

internal class ClusterAccumulator {
    private var totalRed = 0.0
    private var totalGreen = 0.0
    private var totalBlue = 0.0
    private var count = 0

    fun add(color: RgbColor) {
        totalRed += color.red
        totalGreen += color.green
        totalBlue += color.blue
        count += 1
    }

    val averageColor: RgbColor?
        get() {
            // An empty accumulator yields null, avoiding division by zero; otherwise reds 0.2 and
            // 0.6 average to 0.4.
            if (count == 0) return null

            return RgbColor(
                red = totalRed / count,
                green = totalGreen / count,
                blue = totalBlue / count,
            )
        }
}
