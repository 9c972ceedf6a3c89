/*
 * Holds a strategy label and start offset, plus an optional video length and an item count that
 * defaults to zero.
 */
package com.obvimex.PhotoColoursL

data class MotionPhotoDiagnostics(
    val strategy: String,
    val startOffset: Int,
    val videoLengthBytes: Int? = null,
    val containerItemCount: Int = 0
)
