/*
 * Loads an image from a content Uri into a mutable ARGB_8888 bitmap, takes a six-swatch palette
 * and an ambient colour from it, probes for an embedded motion video, and reads EXIF date and GPS
 * into card metadata. loadPhotoDocument runs these steps in sequence, doing pixel work on
 * Dispatchers.Default and stream and geocoder work on Dispatchers.IO. Each helper opens its own
 * stream from the content resolver, so the Uri must stay readable for the whole call.
 */
package com.obvimex.PhotoColoursL

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.location.Geocoder
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPhotoDocument(
    context: Context,
    uri: Uri
): LoadedPhoto {
    // loadBitmap throws on an unreadable or undecodable image, so a failure here ends the load
    // before any palette or metadata work.
    val bitmap = loadBitmap(context, uri)
    val palette = withContext(Dispatchers.Default) {
        PaletteExtractor.extractSnapshot(
            bitmap = bitmap,
            count = 6
        ).swatches
    }
    val ambientColor = withContext(Dispatchers.Default) {
        PaletteExtractor.extractAmbientColor(bitmap)
    }
    val motionPayload = withContext(Dispatchers.IO) {
        extractMotionPhotoPayload(context, uri)
    }
    // Runs after the motion probe because the live-photo flag depends on whether a payload was
    // found.
    val metadata = withContext(Dispatchers.IO) {
        readDynamicMetadata(
            context = context,
            uri = uri,
            isMotionPhoto = motionPayload != null
        )
    }
    return LoadedPhoto(
        uri = uri,
        bitmap = bitmap,
        swatches = palette,
        ambientColor = ambientColor,
        metadata = metadata,
        motionVideoUri = motionPayload?.videoUri,
        motionDiagnostics = motionPayload?.diagnostics
    )
}

private suspend fun loadBitmap(context: Context, uri: Uri): Bitmap {
    return withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val size = info.size
                // For example, a 4400x3000 image gives a scale of 0.5 and decodes at 2200x1500,
                // while any image whose longer side is 2200 or less keeps its native size.
                val scale = 2200f / maxOf(size.width, size.height)
                if (scale < 1f) {
                    decoder.setTargetSize(
                        (size.width * scale).roundToInt(),
                        (size.height * scale).roundToInt()
                    )
                }
                // The software allocator keeps the pixels readable by the CPU, and the copy then
                // yields a mutable ARGB_8888 bitmap for the palette code.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            // This branch for releases before P decodes at full size, with no 2200-pixel cap.
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input) { "无法读取图片" }
                BitmapFactory.decodeStream(input)?.copy(Bitmap.Config.ARGB_8888, true)
                    ?: error("图片解码失败")
            }
        }
    }
}

private suspend fun readDynamicMetadata(
    context: Context,
    uri: Uri,
    isMotionPhoto: Boolean
): DynamicCardMetadata {
    return withContext(Dispatchers.IO) {
        // A null stream or a failed EXIF parse leaves exif null, so every tag read below falls
        // back.
        val exif = context.contentResolver.openInputStream(uri)?.use { input ->
            runCatching { ExifInterface(input) }.getOrNull()
        }
        // The original capture time is preferred, then the digitized time, then the general
        // DateTime tag.
        val date = parseExifDate(
            exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif?.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                ?: exif?.getAttribute(ExifInterface.TAG_DATETIME)
        )
        val latLong = FloatArray(2)
        // The place name from the EXIF GPS becomes the card's title; without one the fallback
        // title stays.
        val placeName = if (exif?.getLatLong(latLong) == true) {
            resolvePlaceName(
                context = context,
                latitude = latLong[0].toDouble(),
                longitude = latLong[1].toDouble()
            )
        } else {
            null
        }
        DynamicCardMetadata(
            title = placeName ?: DynamicCardMetadata.Fallback.title,
            subtitle = date?.let {
                SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(it)
            } ?: DynamicCardMetadata.Fallback.subtitle,
            contextLabel = date?.let { SimpleDateFormat("M月d日", Locale.CHINA).format(it) }
                ?: DynamicCardMetadata.Fallback.contextLabel,
            captureLabel = if (isMotionPhoto) "动态" else "照片",
            isLivePhoto = isMotionPhoto
        )
    }
}

private fun resolvePlaceName(
    context: Context,
    latitude: Double,
    longitude: Double
): String? {
    // Any geocoder exception, such as having no backend, yields null, so the caller keeps its
    // fallback title.
    return runCatching {
        val geocoder = Geocoder(context, Locale.CHINA)
        val address = geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
        val localName = sanitize(address?.featureName) ?: sanitize(address?.subLocality)
        val city = sanitize(address?.locality) ?: sanitize(address?.subAdminArea) ?: sanitize(address?.adminArea)
        when {
            // For example, a feature of "West Lake" and a city of "Hangzhou" give "West Lake ·
            // Hangzhou", but if the local name already contains the city, only the local name is
            // shown.
            localName != null && city != null && !localName.contains(city, ignoreCase = true) -> "$localName · $city"
            localName != null -> localName
            city != null -> city
            else -> sanitize(address?.getAddressLine(0))
        }
    }.getOrNull()
}

private fun sanitize(value: String?): String? {
    // Trims the value and turns null or blank into null, so callers can chain fallbacks with the
    // elvis operator.
    return value?.trim().orEmpty().ifEmpty { null }
}

private fun parseExifDate(value: String?): Date? {
    // A value that does not match the EXIF colon pattern makes parse throw, and runCatching turns
    // that into null.
    if (value.isNullOrBlank()) return null
    return runCatching {
        SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(value)
    }.getOrNull()
}
