/*
 * Immutable red, green, blue and weight totals, all starting at zero.
 */
package com.obvimex.PhotoColoursL

private data class TotalColor(
    val red: Double = 0.0,
    val green: Double = 0.0,
    val blue: Double = 0.0,
    val weight: Double = 0.0
)
