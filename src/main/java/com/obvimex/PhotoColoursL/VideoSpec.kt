/*
 * Holds an integer width and height, with no validation.
 */
package com.obvimex.PhotoColoursL

data class VideoSpec(val width: Int, val height: Int)
