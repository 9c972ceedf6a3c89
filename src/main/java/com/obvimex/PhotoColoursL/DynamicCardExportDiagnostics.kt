/*
 * Collects app, Android and motion-photo details about a dynamic card export and formats them as
 * newline-separated key: value lines for debugging.
 */
package com.obvimex.PhotoColoursL

data class DynamicCardExportDiagnostics(
    val packageName: String,
    val versionName: String,
    val buildVersion: String,
    val androidVersion: String,
    val exportTarget: String,
    val selectedPhotoUri: String,
    val hasMotionVideo: Boolean,
    val metadataIsLive: Boolean,
    val motionStrategy: String,
    val motionStartOffset: String,
    val motionVideoLength: String,
) {
    /**
     * Returns true unconditionally; no field is checked.
     */
    val canAttemptExport: Boolean
        get() = true

    /**
     * Keys are snake_case in field order, one per line with no trailing newline, e.g.
     * "package_name: x" then "version_name: y".
     */
    val debugSummary: String
        get() = listOf(
            "package_name: $packageName",
            "version_name: $versionName",
            "build_version: $buildVersion",
            "android_version: $androidVersion",
            "export_target: $exportTarget",
            "selected_photo_uri: $selectedPhotoUri",
            "has_motion_video: $hasMotionVideo",
            "metadata_is_live: $metadataIsLive",
            "motion_strategy: $motionStrategy",
            "motion_start_offset: $motionStartOffset",
            "motion_video_length: $motionVideoLength",
        ).joinToString("\n")
}
