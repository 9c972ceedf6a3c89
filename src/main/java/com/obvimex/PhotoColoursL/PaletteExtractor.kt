/*
 * Builds a palette of swatches and one ambient colour from a bitmap, optionally using only the
 * part shown in a zoomed and panned viewport. The bitmap is scaled so its longer side is 160
 * pixels and then sampled on a grid of roughly 4,000 points that skips near-transparent pixels.
 * These samples feed two paths. Quantized buckets seed eight k-means passes whose centres become
 * the swatches. A weighted average of the top-ranked samples, blended with a second candidate
 * average, becomes the ambient colour. Empty or unusable input yields the placeholder swatches.
 */
package com.obvimex.PhotoColoursL

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

object PaletteExtractor {
    /**
     * A failed thumbnail or an empty sample list returns the full placeholder snapshot; otherwise
     * count caps the swatch list.
     */
    fun extractSnapshot(bitmap: Bitmap, count: Int = 6): PaletteSnapshot {
        val thumbnail = makeThumbnail(bitmap, maxDimension = 160) ?: return fallback()
        val samples = samplePixels(thumbnail) ?: return fallback()
        return makeSnapshot(samples, count)
    }

    fun extractAmbientColor(bitmap: Bitmap): Color = extractSnapshot(bitmap).ambientColor

    fun extractViewportSnapshot(
        bitmap: Bitmap,
        viewportSize: Size,
        scale: Float,
        offset: Offset,
        count: Int = 6
    ): PaletteSnapshot {
        val cropped = cropVisibleRegion(bitmap, viewportSize, scale, offset)
        // A null crop, from a degenerate viewport or a visible area of two pixels or less per
        // side, falls back to the whole bitmap.
        return if (cropped == null) extractSnapshot(bitmap, count) else extractSnapshot(cropped, count)
    }

    private fun fallback(): PaletteSnapshot {
        return PaletteSnapshot(
            swatches = PaletteSwatch.placeholder,
            ambientColor = PaletteSwatch.placeholder.first().color
        )
    }

    private fun makeThumbnail(bitmap: Bitmap, maxDimension: Int): Bitmap? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        // The scale keeps the aspect ratio and can enlarge as well as shrink: 800x400 gives 0.2
        // and 160x80, while 40x20 gives 4 and also 160x80.
        val scale = minOf(maxDimension.toFloat() / bitmap.width, maxDimension.toFloat() / bitmap.height)
        // maxOf(1) keeps thin images valid; 1000x2 becomes 160x0.32, so the height is raised to 1.
        val width = maxOf(1, (bitmap.width * scale).toInt())
        val height = maxOf(1, (bitmap.height * scale).toInt())
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    private fun samplePixels(bitmap: Bitmap): List<SampledPixel>? {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return null

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val totalPixels = width * height
        val targetSamples = 4_000.0
        // The step is chosen so about targetSamples points are read: 160x120 is 19,200 pixels,
        // sqrt(4.8) is about 2.19, so the step is 2, giving 80x60 = 4,800 samples; images under
        // 4,000 pixels use step 1.
        val step = maxOf(1, sqrt(totalPixels / targetSamples).toInt())
        val samples = mutableListOf<SampledPixel>()

        var y = 0
        while (y < height) {
            var x = 0
            while (x < width) {
                val pixel = pixels[y * width + x]
                // getPixels returns ARGB ints, so alpha sits in the top byte; pixels with alpha of
                // 20 or less are skipped.
                val alpha = (pixel shr 24) and 0xFF
                if (alpha > 20) {
                    val color = RgbColor(
                        red = ((pixel shr 16) and 0xFF) / 255.0,
                        green = ((pixel shr 8) and 0xFF) / 255.0,
                        blue = (pixel and 0xFF) / 255.0
                    )
                    // Positions map onto 0..1 with both edges included; a single row or column
                    // uses 0.5 to avoid dividing by zero.
                    val normalizedX = if (width <= 1) 0.5 else x.toDouble() / (width - 1)
                    val normalizedY = if (height <= 1) 0.5 else y.toDouble() / (height - 1)
                    samples.add(
                        SampledPixel(
                            color = color,
                            normalizedX = normalizedX,
                            normalizedY = normalizedY
                        )
                    )
                }
                x += step
            }
            y += step
        }

        // Null when every sampled pixel was near-transparent, which sends extractSnapshot to the
        // fallback.
        return samples.takeIf { it.isNotEmpty() }
    }

    private fun dominantColors(pixels: List<RgbColor>, count: Int): List<RgbColor> {
        var centers = makeInitialCenters(pixels, count)
        if (centers.isEmpty()) return emptyList()

        // A fixed number of k-means refinement passes over the initial centers
        repeat(8) {
            val clusters = MutableList(centers.size) { ClusterAccumulator() }
            // Each colour joins the centre with the smallest squared RGB distance; ties go to the
            // lowest index.
            pixels.forEach { color ->
                val nearestIndex = centers.indices.minByOrNull { index ->
                    color.distanceSquared(centers[index])
                } ?: 0
                clusters[nearestIndex].add(color)
            }
            // A centre that attracted no pixels keeps its previous value instead of vanishing.
            centers = centers.mapIndexed { index, center ->
                clusters[index].averageColor ?: center
            }
        }

        // Centres are ranked by how many pixels lie within squared distance 0.015 (about 0.12 in
        // RGB units), not by cluster size, with higher saturation breaking ties.
        val clusterResults = centers.map { center ->
            center to pixels.count { it.distanceSquared(center) < 0.015 }
        }.sortedWith(
            compareByDescending<Pair<RgbColor, Int>> { it.second }.thenByDescending { it.first.saturation }
        )

        val deduped = mutableListOf<RgbColor>()
        for ((color) in clusterResults) {
            // Centres within squared distance 0.010 of one already kept are dropped, so fewer than
            // count colours can come back.
            if (deduped.none { it.distanceSquared(color) < 0.010 }) {
                deduped.add(color)
            }
            if (deduped.size == count) break
        }
        return deduped
    }

    private fun makeInitialCenters(pixels: List<RgbColor>, count: Int): List<RgbColor> {
        // Insertion order is kept, and sortedWith is stable, so buckets tied on count and
        // saturation stay in first-seen order.
        val bucketsByKey = LinkedHashMap<Int, QuantizedBucket>()
        pixels.forEach { color ->
            bucketsByKey.getOrPut(color.quantizedKey) { QuantizedBucket() }.add(color)
        }
        val buckets = bucketsByKey.values
            .sortedWith(compareByDescending<QuantizedBucket> { it.count }.thenByDescending { it.average.saturation })

        val centers = mutableListOf<RgbColor>()
        for (bucket in buckets) {
            val color = bucket.average
            // The looser 0.012 threshold spreads the seeds apart; fewer than count seeds are
            // possible when many buckets are near each other.
            if (centers.none { it.distanceSquared(color) < 0.012 }) {
                centers.add(color)
            }
            if (centers.size == count) break
        }
        return centers
    }

    private fun makeSnapshot(samples: List<SampledPixel>, count: Int): PaletteSnapshot {
        val dominant = dominantColors(samples.map { it.color }, count)
        val weightedAmbient = weightedAmbientColor(samples)
        // The ambient colour falls back on its own, separately from the swatches.
        val ambientColor = weightedAmbient?.toColor() ?: PaletteSwatch.placeholder.first().color
        if (dominant.isEmpty()) {
            return PaletteSnapshot(
                swatches = PaletteSwatch.placeholder,
                ambientColor = ambientColor
            )
        }
        val swatches = dominant.map { color ->
            PaletteSwatch(color.hexString, color.toColor())
        }.toMutableList()
        // Missing slots are filled with placeholders: count 6 with 4 dominant colours adds 2.
        if (swatches.size < count) {
            swatches.addAll(PaletteSwatch.placeholder.take(count - swatches.size))
        }
        return PaletteSnapshot(
            swatches = swatches.take(count),
            ambientColor = ambientColor
        )
    }

    private fun weightedAmbientColor(samples: List<SampledPixel>): RgbColor? {
        if (samples.isEmpty()) return null

        // At least 48 samples or 28% of them are used, capped at the total: 4,800 samples give
        // 1,344, and 100 give 48.
        val topSamples = samples.sortedByDescending { it.ambientWeight }
            .take(minOf(samples.size, max(48, (samples.size * 0.28).toInt())))
        val robustColor = averageColor(topSamples) ?: return null

        val upperCandidates = samples.filter { it.isUpperAmbientCandidate }
        val upperRobustColor = upperCandidates
            .sortedByDescending { it.upperAmbientWeight }
            .take(minOf(upperCandidates.size, max(24, (samples.size * 0.18).toInt())))
            .let { averageColor(it) { sample -> sample.upperAmbientWeight } }

        // Mix in the upper-region tint, more strongly when the main color is washed out
        return if (upperRobustColor == null) {
            robustColor
        } else {
            robustColor.blended(upperRobustColor, amount = if (robustColor.saturation < 0.14) 0.36 else 0.24)
        }
    }

    private fun averageColor(
        samples: List<SampledPixel>,
        weightSelector: (SampledPixel) -> Double = { it.ambientWeight }
    ): RgbColor? {
        var totalRed = 0.0
        var totalGreen = 0.0
        var totalBlue = 0.0
        var totalWeight = 0.0

        samples.forEach { sample ->
            val weight = weightSelector(sample)
            totalRed += sample.color.red * weight
            totalGreen += sample.color.green * weight
            totalBlue += sample.color.blue * weight
            totalWeight += weight
        }

        // Null for an empty list or a zero weight sum, which avoids dividing by zero.
        if (totalWeight <= 0.0) return null
        return RgbColor(
            red = totalRed / totalWeight,
            green = totalGreen / totalWeight,
            blue = totalBlue / totalWeight
        )
    }

    private fun cropVisibleRegion(
        bitmap: Bitmap,
        viewportSize: Size,
        scale: Float,
        offset: Offset
    ): Bitmap? {
        if (bitmap.width <= 0 || bitmap.height <= 0 || viewportSize.width <= 0f || viewportSize.height <= 0f) return null

        // Size of the image when fitted to fill the viewport before zooming
        val imageAspect = bitmap.width.toFloat() / bitmap.height
        val viewportAspect = viewportSize.width / viewportSize.height
        // Example: a 2:1 image in a 100x100 viewport is wider, so it matches the height and its
        // base size is 200x100.
        val baseSize = if (imageAspect > viewportAspect) {
            Size(width = viewportSize.height * imageAspect, height = viewportSize.height)
        } else {
            Size(width = viewportSize.width, height = viewportSize.width / imageAspect)
        }

        val scaledWidth = baseSize.width * scale
        val scaledHeight = baseSize.height * scale
        // The scaled image is centred in the viewport and then shifted by the pan offset, which
        // gives its top-left corner in viewport coordinates.
        val left = (viewportSize.width - scaledWidth) / 2f + offset.x
        val top = (viewportSize.height - scaledHeight) / 2f + offset.y

        // A negative left means the image starts off-screen, so the visible part begins -left
        // pixels into the scaled image.
        val visibleLeft = maxOf(0f, -left)
        val visibleTop = maxOf(0f, -top)
        // From the later of the two left (top) edges to the earlier of the two right (bottom) ones.
        val visibleWidth = minOf(viewportSize.width, left + scaledWidth) - maxOf(0f, left)
        val visibleHeight = minOf(viewportSize.height, top + scaledHeight) - maxOf(0f, top)

        if (scaledWidth <= 0f || scaledHeight <= 0f) return null

        // Viewport distances are converted to bitmap pixels by proportion: base 200x100 at scale 1
        // with no offset gives left -50 and visible width 100, so a 400x200 bitmap crops from x
        // 100 with width 200.
        val cropLeft = ((visibleLeft / scaledWidth) * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 1)
        val cropTop = ((visibleTop / scaledHeight) * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 1)
        val visibleBitmapWidth = ((visibleWidth / scaledWidth) * bitmap.width).roundToInt().coerceAtLeast(1)
        val visibleBitmapHeight = ((visibleHeight / scaledHeight) * bitmap.height).roundToInt().coerceAtLeast(1)

        // The width and height are clamped so the crop never runs past the bitmap's right or
        // bottom edge.
        val cropWidth = minOf(visibleBitmapWidth, bitmap.width - cropLeft)
        val cropHeight = minOf(visibleBitmapHeight, bitmap.height - cropTop)
        if (cropWidth <= 2 || cropHeight <= 2) return null

        return Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight)
    }
}
