/*
 * Exercises saving to the gallery under Robolectric. Each test routes the shadow resolver's next
 * MediaStore image insert into a stream it holds, then drives an export and waits for the saved or
 * failed message. The palette card is checked against its on-screen width, the dynamic card must
 * be at least double its size, and a throwing stream must leave a retry working.
 */
package com.obvimex.PhotoColoursL

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.test.onAllNodesWithText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryExportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Read on each use, so dp sizes in the assertions follow the density the test runs at.
     */
    private val density get() = context.resources.displayMetrics.density

    /** Routes the next MediaStore insert's bytes into [stream]. */
    private fun captureNextInsert(stream: OutputStream) {
        val resolver = shadowOf(context.contentResolver)
        // The shadow numbers inserted rows from one, so the next insert's URI ends in the recorded
        // count plus one; after one insert, the next ends in /2.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/${resolver.insertStatements.size + 1}"), stream)
    }

    /** Exports and waits for the message that tells whether the image was saved. */
    private fun exportAndWaitFor(message: String) {
        compose.clickButton(1)
        // Export is polled for up to ten seconds rather than asserted at once, since the message
        // appears only after saving ends.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun paletteCardIsSavedAsShown() {
        val saved = ByteArrayOutputStream().also(::captureNextInsert)
        launchApp().use { scenario ->
            compose.pickFirstPhoto(scenario, writePhoto("palette.jpg", top = Color.RED, bottom = Color.BLUE))
            // The card is drawn once, as the screen shows it before the user taps export.
            compose.onRoot().captureToImage()
            exportAndWaitFor("已保存到相册")
            val image = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())
            // The card spans the workspace less its 16dp margins and is taller than wide.
            assertEquals(compose.onRoot().fetchSemanticsNode().size.width - (32 * density).toInt(), image.width)
            assertTrue(image.height > image.width)
            assertEquals(1, shadowOf(context.contentResolver).insertStatements.size)
        }
    }

    @Test
    fun dynamicCardShowsItsDiagnosticsThenSavesAHighResolutionPoster() {
        val saved = ByteArrayOutputStream().also(::captureNextInsert)
        launchApp().use { scenario ->
            compose.clickButton(0)
            compose.onNodeWithText("灵动卡片").performScrollTo().performClick()
            val photo = writePhoto("card.jpg", top = Color.YELLOW, bottom = Color.DKGRAY)
            compose.pickFirstPhoto(scenario, photo)
            compose.clickButton(1)
            // The first export tap shows diagnostics naming the picked photo's URI; saving goes on
            // only after 继续导出.
            compose.onNodeWithText("selected_photo_uri: $photo", substring = true).assertExists()
            compose.onNodeWithText("继续导出").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("已保存到相册").fetchSemanticsNodes().isNotEmpty() }
            val image = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())
            val cardWidth = compose.onRoot().fetchSemanticsNode().size.width - 32 * density
            // One pixel of slack allows for rounding; at density 1 a 400 px root gives a 368 px
            // card, so width must reach 735 and height 1035.
            assertTrue(image.width >= 2 * cardWidth - 1 && image.height >= 2 * 518 * density - 1)
        }
    }

    @Test
    fun aFailingOutputStreamIsReportedAndTheAppStaysUsable() {
        captureNextInsert(object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        launchApp().use { scenario ->
            compose.pickFirstPhoto(scenario, writePhoto("fail.jpg", top = Color.GREEN, bottom = Color.BLACK))
            compose.onRoot().captureToImage()
            exportAndWaitFor("保存失败，请稍后重试")
            // Registered again from the inserts recorded so far, so the retry writes into a stream
            // that accepts bytes.
            captureNextInsert(ByteArrayOutputStream())
            exportAndWaitFor("已保存到相册")
        }
    }
}
