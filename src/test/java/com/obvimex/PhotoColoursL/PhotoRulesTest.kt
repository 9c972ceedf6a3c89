package com.obvimex.PhotoColoursL

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Address
import android.location.Geocoder
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.graphics.Color as AndroidColor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoRulesTest {
    private val red = AndroidColor.rgb(208, 48, 32)
    private val blue = AndroidColor.rgb(32, 80, 192)

    // An ftyp box of 24 bytes (brand isom) and the start of what follows it, as cameras append it.
    private val video = byteArrayOf(0, 0, 0, 24) + "ftypisom\u0000\u0000\u0002\u0000isomiso2mdat-frames".latin1()

    /** JPEG markers around [xmp], then the video at the tail, as in a motion photo. */
    private fun motionPhoto(xmp: String, tail: ByteArray = video): ByteArray {
        // The video follows the last marker, so it starts at size - tail.size.
        return byteArrayOf(-1, -40, -1, -31) + xmp.latin1() + byteArrayOf(-1, -39) + tail
    }

    private fun String.latin1() = toByteArray(Charsets.ISO_8859_1)

    private fun File.uri(bytes: ByteArray): Uri = apply { writeBytes(bytes) }.let(Uri::fromFile)

    /**
     * Runs [block] on a worker while the main looper turns: Media3's retriever, which every load
     * tries first, answers there, so waiting on the main thread would never end.
     */
    private fun <T> offMain(block: () -> T): T {
        val result = Executors.newSingleThreadExecutor().submit(Callable(block))
        // The looper is stepped 10 ms at a time until the worker finishes.
        while (!result.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // get() rethrows a failure of block, wrapped in ExecutionException.
        return result.get()
    }

    /** Within a small RGB distance, which JPEG error and filtering stay under. */
    private fun Color.isNear(argb: Int): Boolean {
        val other = Color(argb)
        // Channels run 0..1, so 0.12 summed over three channels is about 30 of 255.
        return abs(red - other.red) + abs(green - other.green) + abs(blue - other.blue) < 0.12f
    }

    /**
     * Robolectric's own Geocoder shadow answers only the instance it was set on, and the app makes
     * its own; this one answers every instance, for the test photo's GPS position only.
     */
    @Implements(Geocoder::class)
    class WestLakeGeocoder {
        @Implementation
        protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
            val place = Address(Locale.CHINA).apply {
                featureName = "西湖"
                locality = "杭州市"
            }
            // Any point further than 0.001 (summed degrees) from 30.25, 120.15 gets an empty list,
            // meaning no place.
            return listOf(place).filter { abs(latitude - 30.25) + abs(longitude - 120.15) < 0.001 }
        }
    }

    @Test
    @Config(shadows = [WestLakeGeocoder::class])
    fun loadedPhotoGivesItsTwoColoursCaptureDateAndPlace() {
        val uri = writePhoto(name = "trip.jpg", top = red, bottom = blue) {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:05:04 13:07:00")
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, "30/1,15/1,0/1")
            setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,9/1,0/1")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
        }

        val photo = offMain { runBlocking { loadPhotoDocument(context, uri) } }

        // The order of the top two swatches is not fixed, so each colour may be either one.
        val colours = photo.swatches.take(2).map { it.color }
        assertTrue("$colours", colours.any { it.isNear(red) } && colours.any { it.isNear(blue) })
        // "2021:05:04 13:07:00" becomes "2021年5月4日 13:07": no leading zeros, and seconds dropped.
        assertEquals("2021年5月4日 13:07", photo.metadata.subtitle)
        // The place and its city, joined because the place name does not already hold the city.
        assertEquals("西湖 · 杭州市", photo.metadata.title)
    }

    @Test
    fun invisiblePixelsFallBackToThePlaceholderPalette() {
        // Alpha 20 is the last value skipped: the hidden red must not tint the palette.
        listOf(0, 20).forEach { alpha ->
            val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
            // Alpha 0 and 20 out of 255: both count as invisible.
            bitmap.eraseColor(AndroidColor.argb(alpha, 255, 0, 0))

            val snapshot = PaletteExtractor.extractSnapshot(bitmap = bitmap)

            // The whole placeholder list, unchanged, and its first colour as the ambient colour.
            assertEquals(PaletteSwatch.placeholder, snapshot.swatches)
            assertEquals(PaletteSwatch.placeholder.first().color, snapshot.ambientColor)
        }
    }

    @Test
    fun viewportSnapshotFollowsOnlyTheVisibleHalf() {
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawRect(0f, 0f, 100f, 100f, Paint().apply { color = red })
            drawRect(100f, 0f, 200f, 100f, Paint().apply { color = blue })
        }
        // A square viewport shows half of the 2:1 image; panning 50 either way shows one half.
        mapOf(50f to red, -50f to blue).forEach { (panX, shown) ->
            val snapshot = PaletteExtractor.extractViewportSnapshot(
                bitmap = bitmap,
                viewportSize = Size(width = 100f, height = 100f),
                scale = 1f,
                offset = Offset(x = panX, y = 0f),
            )

            // +50 shows the red left half and -50 the blue right half, so a positive pan moves the
            // image right.
            assertTrue("$panX", snapshot.swatches.first().color.isNear(shown))
            assertTrue("$panX", snapshot.ambientColor.isNear(shown))
            // Nothing from the hidden half leaks into any swatch.
            assertTrue("$panX", snapshot.swatches.none { it.color.isNear(if (shown == red) blue else red) })
        }
    }

    @Test
    fun xmpOffsetsAndContainerItemsLocateTheVideo() {
        fun found(xmp: String, strategy: String, items: Int = 0) {
            val bytes = motionPhoto(xmp = xmp)
            assertEquals(
                MotionPhotoDiagnostics(
                    strategy = strategy,
                    startOffset = bytes.size - video.size,
                    videoLengthBytes = video.size,
                    containerItemCount = items,
                ),
                parseMotionPhotoStartFromXmp(bytes),
            )
        }
        // Both offset tags count back from the end, so an offset of video.size places the start at
        // bytes.size - video.size.
        found(xmp = """<rdf:Description GCamera:MicroVideoOffset="${video.size}"/>""", strategy = "XMP MicroVideoOffset")
        found(xmp = """<rdf:Description Camera:MotionPhotoOffset="${video.size}"/>""", strategy = "XMP MotionPhotoOffset")
        // The video's length leaves out its padding here, so only the sum with padding fits.
        found(
            xmp = """
                <Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary"/>
                <Container:Item Item:Semantic="MotionPhoto" Item:Length="${video.size - 8}" Item:Padding="8"/>
            """,
            strategy = "XMP ContainerItem",
            items = 2,
        )
    }

    @Test
    fun undeclaredVideoIsFoundByItsFtypBoxAndCutIntoTheCache() {
        // No XMP declares the video, so only scanning can find it.
        val bytes = motionPhoto(xmp = "")

        val payload = offMain { extractMotionPhotoPayload(context, File(context.cacheDir, "live.jpg").uri(bytes))!! }

        // The scan returns where the ftyp box begins, at its size field, not at the letters
        // "ftyp".
        assertEquals(bytes.size - video.size, findMp4StartByScanning(bytes))
        // The cut file is exactly the appended video, which the player then opens.
        assertArrayEquals(video, File(payload.videoUri.path!!).readBytes())
    }

    @Test
    fun photosWithoutVideoYieldNoPayload() {
        val still = writePhoto(name = "still.jpg", top = red, bottom = blue)
        // A declared offset that lands on no ftyp box, and "ftyp" as mere text, are not videos.
        val fake = motionPhoto(
            xmp = """GCamera:MicroVideoOffset="${video.size}" no ftyp here""",
            tail = ByteArray(video.size),
        )

        // A plain photo gives null, not an exception.
        assertNull(offMain { extractMotionPhotoPayload(context, still) })
        // The declared offset lands on zeros, and "ftyp" appears only inside the XMP text.
        assertNull(offMain { extractMotionPhotoPayload(context, File(context.cacheDir, "fake.jpg").uri(fake)) })
    }

    @Test
    fun backdropGradientsRunLightToDark() {
        val style = DynamicCardBackdropStyle(baseColor = Color(red))

        listOf(style.pageGradient, style.cardGradient).forEach { gradient ->
            val light = gradient.map { it.luminance() }
            // Sorting changes nothing only if luminance never rises along the gradient.
            assertEquals(light.sortedDescending(), light)
        }
        // The card sits between the lightest and darkest stops of its own gradient.
        val card = style.cardGradient.map { it.luminance() }
        // Given the order above, last() is the darkest stop and first() the lightest.
        assertTrue(style.cardFill.luminance() in card.last()..card.first())
    }

    @Test
    fun backdropWashesSaturatedBasesAndLiftsOnlyDarkOnes() {
        fun metrics(base: Color) = DynamicCardBackdropStyle(baseColor = base).cardFill.dynamicCardMetrics()

        // Pure red is washed well toward grey (a fixed light wash would leave it above 0.85) but
        // stays red.
        val washedRed = DynamicCardBackdropStyle(baseColor = Color.Red).cardFill
        assertTrue(washedRed.dynamicCardMetrics().saturation < 0.8f)
        // Red stays more than twice either other channel, so the hue survives the wash.
        assertTrue(washedRed.red > 2 * maxOf(washedRed.green, washedRed.blue))
        // Black is lifted to a visible dark grey; a bright grey only gets the small fixed lift.
        assertTrue(metrics(Color.Black).brightness > 0.15f)
        // 0.8 within 0.015: a bright grey is barely moved.
        assertEquals(0.8f, metrics(Color(0.8f, 0.8f, 0.8f)).brightness, 0.015f)
    }
}
