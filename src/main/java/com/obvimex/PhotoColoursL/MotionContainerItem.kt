/*
 * Holds one container entry: nullable MIME and semantic labels, a length and a padding.
 */
package com.obvimex.PhotoColoursL

data class MotionContainerItem(
    val mime: String?,
    val semantic: String?,
    val length: Int,
    val padding: Int
)
