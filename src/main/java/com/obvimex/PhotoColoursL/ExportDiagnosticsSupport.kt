/*
 * Gathers app, OS and selected-photo details into one DynamicCardExportDiagnostics record. Package
 * info comes from an API-aware helper, the version code accessor is chosen by SDK level, and
 * optional motion details become readable strings with fixed fallbacks.
 */
package com.obvimex.PhotoColoursL

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

fun captureDynamicCardExportDiagnostics(
    context: Context,
    photo: LoadedPhoto
): DynamicCardExportDiagnostics {
    val packageInfo = context.packageManager.getPackageInfoCompat(context.packageName)
    val appVersionName = packageInfo.versionName ?: "unknown"
    // From API 28 the long version code is read; older releases only have the deprecated int
    // versionCode.
    val appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode.toString()
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toString()
    }
    // When this is null, the motion fields below fall back to "none" or "unknown".
    val motionDiagnostics = photo.motionDiagnostics
    return DynamicCardExportDiagnostics(
        packageName = context.packageName,
        versionName = appVersionName,
        buildVersion = appVersionCode,
        androidVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
        exportTarget = galleryExportTarget,
        selectedPhotoUri = photo.uri.toString(),
        hasMotionVideo = photo.motionVideoUri != null,
        metadataIsLive = photo.metadata.isLivePhoto,
        motionStrategy = motionDiagnostics?.strategy ?: "none",
        motionStartOffset = motionDiagnostics?.let { "${it.startOffset} bytes" } ?: "none",
        motionVideoLength = motionDiagnostics?.videoLengthBytes?.let { "$it bytes" } ?: "unknown"
    )
}

/**
 * API 33 and later use the flags-object overload; both branches request zero flags.
 */
private fun PackageManager.getPackageInfoCompat(packageName: String): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, 0)
    }
}
