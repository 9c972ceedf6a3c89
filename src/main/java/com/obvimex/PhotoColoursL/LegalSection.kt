package com.obvimex.PhotoColoursL

/**
 * One heading with its body text, kept as a pair.
 */
private data class LegalSection(
    val heading: String,
    val body: String
)
