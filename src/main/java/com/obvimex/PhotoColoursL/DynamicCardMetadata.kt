/*
 * Carries the text labels and Live Photo flag shown on a card, plus a fixed default instance.
 */
package com.obvimex.PhotoColoursL

data class DynamicCardMetadata(
    val title: String,
    val subtitle: String,
    val contextLabel: String,
    val captureLabel: String,
    val isLivePhoto: Boolean
) {
    companion object {
        /**
         * Fallback fills every text field with fixed labels and marks the photo as not live.
         */
        val Fallback = DynamicCardMetadata(
            title = "这张超级好看",
            subtitle = "拍摄时间未知",
            contextLabel = "回忆",
            captureLabel = "照片",
            isLivePhoto = false
        )
    }
}
