/*
 * Pulls the embedded MP4 out of a motion photo, writes it to a file in the app cache, and returns
 * that file's URI with a record of how the video was found. extractMotionPhotoPayload tries
 * Media3's motion-photo metadata first. It then tries XMP offsets and container item lengths, and
 * last a backwards byte scan for an "ftyp" box. Every candidate start offset must pass
 * looksLikeMp4 before any bytes are copied, and each copy stops at the end of the file.
 */
package com.obvimex.PhotoColoursL

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.extractor.metadata.mp4.MotionPhotoMetadata
import androidx.media3.exoplayer.MetadataRetriever
import java.io.File

fun extractMotionPhotoPayload(context: Context, uri: Uri): MotionPhotoPayload? {
    // The Media3 result wins outright; the byte-level fallbacks below read the whole image into
    // memory.
    parseMotionPhotoWithMedia3(context, uri)?.let { return it }
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // XMP parsing is tried before the scan; the scan finds no declared length, so its length runs
    // from the start to the end of the file.
    val diagnostics = parseMotionPhotoStartFromXmp(bytes)
        ?: findMp4StartByScanning(bytes)?.let { start ->
            MotionPhotoDiagnostics("尾部 ftyp 扫描", start, bytes.size - start)
        }
        ?: return null

    val start = diagnostics.startOffset
    // mkdirs runs on every call so the cache subfolder exists, and the millisecond timestamp keeps
    // successive extractions from sharing a file name.
    val cacheDir = File(context.cacheDir, "motion-photo").apply { mkdirs() }
    val videoFile = File(cacheDir, "motion-${System.currentTimeMillis()}.mp4")
    videoFile.outputStream().use { output ->
        val length = (diagnostics.videoLengthBytes ?: (bytes.size - start)).coerceAtMost(bytes.size - start)
        output.write(bytes, start, length)
    }
    return MotionPhotoPayload(Uri.fromFile(videoFile), diagnostics)
}

/**
 * Reads Media3's MotionPhotoMetadata from the track formats and copies the byte range it names;
 * any exception inside, including one from the retriever future, becomes null instead of
 * propagating.
 */
fun parseMotionPhotoWithMedia3(context: Context, uri: Uri): MotionPhotoPayload? {
    return runCatching {
        val mediaItem = MediaItem.fromUri(uri)
        val trackGroups = MetadataRetriever.Builder(context, mediaItem)
            .build()
            .use { retriever -> retriever.retrieveTrackGroups().get() }

        for (groupIndex in 0 until trackGroups.length) {
            val trackGroup = trackGroups[groupIndex]
            for (formatIndex in 0 until trackGroup.length) {
                val metadata = trackGroup.getFormat(formatIndex).metadata ?: continue
                for (entryIndex in 0 until metadata.length()) {
                    val entry = metadata[entryIndex]
                    if (entry !is MotionPhotoMetadata) continue
                    // Negative start positions are skipped, and a non-positive videoSize becomes
                    // null so the copy runs to the end of the file.
                    val start = entry.videoStartPosition.takeIf { it >= 0L } ?: continue
                    val length = entry.videoSize.takeIf { it > 0L }

                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: return null
                    val startInt = start.toInt()
                    // The metadata offset must still point at an ftyp box; otherwise the next
                    // metadata entry is tried.
                    if (!looksLikeMp4(bytes, startInt)) continue

                    val cacheDir = File(context.cacheDir, "motion-photo").apply { mkdirs() }
                    val videoFile = File(cacheDir, "motion-${System.currentTimeMillis()}.mp4")
                    videoFile.outputStream().use { output ->
                        output.write(
                            bytes,
                            startInt,
                            (length?.toInt() ?: (bytes.size - startInt)).coerceAtMost(bytes.size - startInt)
                        )
                    }

                    return MotionPhotoPayload(
                        videoUri = Uri.fromFile(videoFile),
                        diagnostics = MotionPhotoDiagnostics(
                            strategy = "Media3 MotionPhotoMetadata",
                            startOffset = startInt,
                            videoLengthBytes = length?.toInt()
                        )
                    )
                }
            }
        }
        // When no track yields a usable entry the result is null, which hands over to the XMP and
        // scan fallbacks in extractMotionPhotoPayload.
        null
    }.getOrNull()
}

fun parseMotionPhotoStartFromXmp(bytes: ByteArray): MotionPhotoDiagnostics? {
    // ISO-8859-1 maps every byte to exactly one char, so any binary data decodes and the ASCII XMP
    // text stays searchable.
    val payload = bytes.toString(Charsets.ISO_8859_1)

    // These offsets are counted back from the end of the file.
    val offsetPatterns = listOf(
        "MicroVideoOffset" to Regex("""(?:GCamera:|Camera:)MicroVideoOffset="?(\d+)"?"""),
        "MotionPhotoOffset" to Regex("""(?:GCamera:|Camera:)MotionPhotoOffset="?(\d+)"?""")
    )

    for ((sourceName, regex) in offsetPatterns) {
        val offsetFromEof = regex.find(payload)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: continue
        // Example: a 5,000,000-byte file with MicroVideoOffset="1200000" gives start 3,800,000 and
        // length 1,200,000.
        val start = bytes.size - offsetFromEof
        if (looksLikeMp4(bytes, start)) {
            return MotionPhotoDiagnostics("XMP $sourceName", start, bytes.size - start)
        }
    }

    // The video is the first item whose mime is video/mp4 or whose semantic is MotionPhoto; if no
    // item qualifies, this step is skipped.
    parseMotionContainerItems(payload)?.let { items ->
        val videoIndex = items.indexOfFirst {
            "video/mp4".equals(it.mime, ignoreCase = true) ||
                "MotionPhoto".equals(it.semantic, ignoreCase = true)
        }
        if (videoIndex != -1) {
            // The video and every item after it sit at the tail of the file; try with and without padding.
            val videoItems = items.drop(videoIndex)
            val videoLength = videoItems.sumOf { it.length }
            // Example: a video with Length 900,000, Padding 16 and no later items gives candidates
            // size-900,000 and then size-900,016; the unpadded one is checked first.
            val totalVideoLength = videoItems.sumOf { it.length + it.padding }

            val candidates = listOf(videoLength, totalVideoLength)
                .map { bytes.size - it }

            candidates.firstOrNull { looksLikeMp4(bytes, it) }?.let { start ->
                return MotionPhotoDiagnostics(
                    strategy = "XMP ContainerItem",
                    startOffset = start,
                    videoLengthBytes = bytes.size - start,
                    containerItemCount = items.size
                )
            }
        }
    }

    // As a last resort, an Item:Length paired with the video/mp4 mime is matched in either order;
    // [^>]* keeps both attributes inside the same tag.
    val lengthPatterns = listOf(
        "Mime->Length" to Regex(
            """Item:Mime="video/mp4"[^>]*Item:Length="(\d+)""""
        ),
        "Length->Mime" to Regex(
            """Item:Length="(\d+)"[^>]*Item:Mime="video/mp4""""
        )
    )

    for ((sourceName, regex) in lengthPatterns) {
        val videoLength = regex.find(payload)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: continue
        val start = bytes.size - videoLength
        if (looksLikeMp4(bytes, start)) {
            return MotionPhotoDiagnostics("XMP ItemLength $sourceName", start, videoLength)
        }
    }

    return null
}

/**
 * Collects Mime, Semantic, Length and Padding from each Item tag, with or without a ContainerItem
 * or Container prefix; a repeated attribute keeps its last value.
 */
fun parseMotionContainerItems(payload: String): List<MotionContainerItem>? {
    val itemRegex = Regex("""<(?:(?:G)?ContainerItem:|(?:G)?Container:)?Item\b([^>]*)/?>""")
    val attributeRegex =
        Regex("""(?:(?:G)?ContainerItem:|Item:)(Mime|Semantic|Length|Padding)=["']([^"']+)["']""")

    return itemRegex.findAll(payload)
        .mapNotNull { itemMatch ->
            val attributes = itemMatch.groupValues[1]
            val values = attributeRegex.findAll(attributes).associate {
                it.groupValues[1] to it.groupValues[2]
            }
            val mime = values["Mime"]
            val semantic = values["Semantic"]
            val length = values["Length"]?.toIntOrNull() ?: 0
            val padding = values["Padding"]?.toIntOrNull() ?: 0
            // Tags with none of the four attributes are dropped, and if no tag survives the
            // function returns null instead of an empty list.
            if (mime != null || semantic != null || length != 0 || padding != 0) {
                MotionContainerItem(mime, semantic, length, padding)
            } else {
                null
            }
        }
        .toList()
        .takeIf { it.isNotEmpty() }
}

// Scans backwards for an "ftyp" box marking the start of an embedded MP4.
fun findMp4StartByScanning(bytes: ByteArray): Int? {
    // Starting at size-8 and stopping at 4 keeps both index+3 and index-4 inside the array;
    // scanning downward returns the valid ftyp nearest the end.
    for (index in bytes.size - 8 downTo 4) {
        if (bytes[index] == 'f'.code.toByte() &&
            bytes[index + 1] == 't'.code.toByte() &&
            bytes[index + 2] == 'y'.code.toByte() &&
            bytes[index + 3] == 'p'.code.toByte()
        ) {
            val start = index - 4
            if (looksLikeMp4(bytes, start)) return start
        }
    }
    return null
}

fun looksLikeMp4(bytes: ByteArray, start: Int): Boolean {
    // At least 13 bytes from start are required so that the size, type and brand fields can all be
    // read.
    if (start < 0 || start + 12 >= bytes.size) return false
    if (bytes[start + 4] != 'f'.code.toByte() ||
        bytes[start + 5] != 't'.code.toByte() ||
        bytes[start + 6] != 'y'.code.toByte() ||
        bytes[start + 7] != 'p'.code.toByte()
    ) {
        return false
    }
    val boxSize = readBigEndianInt(bytes, start)
    // A box size between 8 and the bytes remaining is accepted on its own; for example, size 24
    // with 1,000 bytes left passes without a brand check.
    if (boxSize in 8..(bytes.size - start)) return true
    // Otherwise the four-byte major brand after "ftyp" must be one of the listed values.
    val brand = String(bytes, start + 8, 4, Charsets.ISO_8859_1)
    return brand in setOf("isom", "iso2", "mp41", "mp42", "M4V ", "qt  ", "heic", "heix")
}

/**
 * Masking each byte with 0xff stops sign extension, so bytes 00 00 00 18 give 24 and a byte FF
 * contributes 255, not -1.
 */
fun readBigEndianInt(bytes: ByteArray, start: Int): Int {
    return ((bytes[start].toInt() and 0xff) shl 24) or
        ((bytes[start + 1].toInt() and 0xff) shl 16) or
        ((bytes[start + 2].toInt() and 0xff) shl 8) or
        (bytes[start + 3].toInt() and 0xff)
}
