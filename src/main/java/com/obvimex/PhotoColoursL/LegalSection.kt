/*
 * Holds one section's heading and body text; equality compares both.
 */
package com.obvimex.PhotoColoursL

internal data class LegalSection(
    val heading: String,
    val body: String
)
