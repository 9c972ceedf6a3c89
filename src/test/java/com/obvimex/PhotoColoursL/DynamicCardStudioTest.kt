package com.obvimex.PhotoColoursL

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DynamicCardStudioTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val red = Color.rgb(220, 40, 40)
    private val blue = Color.rgb(40, 60, 220)
    /**
     * This is the card's form of the capture time "2024:05:01 18:30:00": no leading zeros in month
     * and day, and seconds dropped.
     */
    private val subtitle = "2024年5月1日 18:30"

    /** Chooses 灵动卡片 in settings, then picks [uri], so the card opens on that photo. */
    private fun openCard(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        compose.clickButton(0)
        // The mode row may sit below the visible part of the settings list, so it is scrolled into
        // view before the tap.
        compose.onNodeWithText("灵动卡片").performScrollTo().performClick()
        compose.pickFirstPhoto(scenario, uri)
    }

    private fun cardPhoto() = writePhoto("card.jpg", top = red, bottom = blue) {
        setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 18:30:00")
    }

    @Test
    @Config(shadows = [PhotoRulesTest.WestLakeGeocoder::class])
    fun theCardShowsThePlaceAndTheCaptureTimeOfThePhoto() {
        val photo = writePhoto("place.jpg", top = red, bottom = blue) {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 18:30:00")
            // 30/1,15/1,0/1 is 30°15'0", or 30.25, and 120°9' below is 120.15: the one point where
            // WestLakeGeocoder answers.
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, "30/1,15/1,0/1")
            setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,9/1,0/1")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
        }
        launchApp().use { scenario ->
            openCard(scenario, photo)
            // The place name and its city, joined with " · ".
            compose.onNodeWithText("西湖 · 杭州市").assertExists()
            compose.onNodeWithText(subtitle).assertExists()
        }
    }

    @Test
    fun inlineEditingCommitsOnDoneAndOnATapOutside() {
        launchApp().use { scenario ->
            openCard(scenario, cardPhoto())
            compose.onNodeWithText(DynamicCardMetadata.Fallback.title).performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("湖边的黄昏")
            // The pill shows for 1.8s of the test clock, which a slow run could pass while it
            // waits for idle; the clock stands still until the pill has been seen.
            compose.mainClock.autoAdvance = false
            // The keyboard's Done action commits the inline edit.
            compose.onNode(hasSetTextAction()).performImeAction()
            // 500 ms falls well inside the 1.8 s the pill stays up.
            compose.mainClock.advanceTimeBy(500)
            compose.onNodeWithText("湖边的黄昏").assertExists()
            compose.onNodeWithText("地点已更新").assertExists()
            // Later waits need the clock running again.
            compose.mainClock.autoAdvance = true

            // An emptied line commits through a tap on the card's empty space and shows its
            // placeholder.
            compose.onNodeWithText(subtitle).performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("")
            compose.onNodeWithText("轻触空白处完成编辑").performClick()
            compose.onNodeWithText(EditableField.Subtitle.placeholder).assertExists()
            // The old subtitle is gone, not merely covered by the placeholder.
            compose.onAllNodesWithText(subtitle).assertCountEquals(0)
        }
    }

    @Test
    fun theAdvancedEditorChangesTextAndFontAndItsCancelChangesNothing() {
        launchApp().use { scenario ->
            openCard(scenario, cardPhoto())
            // A long press opens the advanced editor; a plain tap edits inline.
            compose.onNodeWithText(DynamicCardMetadata.Fallback.title).performTouchInput { longClick() }
            compose.onNodeWithText(EditableField.Title.editorTitle).assertExists()
            compose.onNode(hasSetTextAction()).performTextReplacement("不要的")
            compose.onNodeWithText("取消").performClick()
            // Cancel discarded the replacement text, so the title is unchanged.
            compose.onNodeWithText(DynamicCardMetadata.Fallback.title).assertExists()

            compose.onNodeWithText(subtitle).performTouchInput { longClick() }
            compose.onNodeWithText(EditableField.Subtitle.hint).assertExists()
            compose.onNode(hasSetTextAction()).performTextReplacement("Evening")
            // The font is chosen in the subtitle's editor, yet the assertions below expect it on
            // the title too.
            compose.onNodeWithText(DynamicCardFontStyle.Clean.displayName).performClick()
            compose.onNodeWithText("完成").performClick()
            assertEquals(DynamicCardFontStyle.Clean.subtitleFamily, fontOf("Evening"))
            assertEquals(DynamicCardFontStyle.Clean.titleFamily, fontOf(DynamicCardMetadata.Fallback.title))
        }
    }

    @Test
    fun aDragMovesThePageColoursWithTheVisiblePartAndStaysClamped() {
        launchApp().use { scenario ->
            openCard(scenario, cardPhoto())
            val before = screenshot()
            val rowsBefore = photoRows(before)
            // The drag starts mid-photo, halfway down the rows that show red or blue.
            val start = Offset(before.width / 2f, rowsBefore.average().toFloat())
            // A finger moves in steps and each adds to the pan: the red/blue edge rises by all but
            // the first, which the touch slop takes.
            compose.onRoot().performTouchInput {
                down(start)
                repeat(3) { moveBy(Offset(0f, -10f)) }
                up()
            }
            val stepped = firstBlueRow(screenshot())
            // Three moves of -10 px, with the first taken by slop, give -20 px; ±2 px allows for
            // rounding.
            assertTrue(stepped - firstBlueRow(before) in -22..-18)
            // A tap on the photo commits a title and keeps the framing, and the next drag keeps
            // the title.
            compose.onNodeWithText(DynamicCardMetadata.Fallback.title).performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("湖边的黄昏")
            // The tap lands on the photo itself, not on the title field.
            compose.onRoot().performTouchInput { click(start) }
            compose.onNodeWithText("湖边的黄昏").assertExists()
            // The framing is unchanged to the exact row.
            assertEquals(stepped, firstBlueRow(screenshot()))
            // Far more than the photo overflows the stage, so only the clamp keeps it covered.
            compose.onRoot().performTouchInput {
                down(start)
                moveBy(Offset(0f, -2_000f))
                up()
            }
            // The photo (red over blue) moved up as far as the clamp lets it: more blue shows and
            // the stage stays covered. The page colour, which follows the visible part, turns bluer.
            compose.waitForIdle()
            val after = screenshot()
            val rowsAfter = photoRows(after)
            // The same first and last rows still show the photo, so the stage stays covered at
            // both ends.
            assertEquals(rowsBefore.first(), rowsAfter.firstOrNull())
            assertEquals(rowsBefore.last(), rowsAfter.lastOrNull())
            assertTrue(rowsAfter.count { blueness(after.getPixel(after.width / 2, it)) > 0 } >
                rowsBefore.count { blueness(before.getPixel(before.width / 2, it)) > 0 })
            // x = 4 lies inside the 16dp margin beside the card, so it samples the page colour.
            // That colour changes over time, so the test waits for it rather than checking once.
            compose.waitUntil(10_000) { blueness(screenshot().getPixel(4, 300)) > blueness(before.getPixel(4, 300)) }
            compose.onNodeWithText("湖边的黄昏").assertExists()
        }
    }

    /**
     * A 16-byte ftyp box (size, type, brand isom, minor version) followed by an empty 8-byte mdat
     * box: 24 bytes in all.
     */
    private val mp4 = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) +
        byteArrayOf(0, 0, 0, 8) + "mdat".toByteArray()

    /** Opens the card on a motion photo that carries [mp4]; returns the video cut into the cache. */
    private fun openMotionCard(scenario: ActivityScenario<MainActivity>): File {
        val photo = writePhoto("motion.jpg", top = red, bottom = blue) {
            // The offset counts back from the end of the file, so it equals the size of the
            // appended video.
            setAttribute(ExifInterface.TAG_XMP, """<x:xmpmeta GCamera:MicroVideo="1" GCamera:MicroVideoOffset="${mp4.size}"/>""")
        }
        // The video is appended after writePhoto has saved the EXIF, so it stays at the tail,
        // where the offset points.
        File(photo.path!!).appendBytes(mp4)
        openCard(scenario, photo)
        // single() asserts that exactly one file was cut into the cache.
        return File(context.cacheDir, "motion-photo").listFiles()!!.single()
    }

    /** Robolectric draws no GPU surface, so the video view is handed one as the system would. */
    private fun ActivityScenario<MainActivity>.showSurface() {
        motionView()!!.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 10, 10)
    }

    @Test
    fun aMotionPhotoPlaysItsExtractedVideoOnTheCardThenShowsTheStill() {
        val sources = mutableListOf<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            sources += source
            // A duration of 500 ms and no preparation delay, so the one-second idle below runs
            // past the end of the video.
            ShadowMediaPlayer.MediaInfo(500, 0)
        }
        launchApp().use { scenario ->
            val video = openMotionCard(scenario)
            assertArrayEquals(mp4, video.readBytes())

            scenario.showSurface()
            // The player was given the cut file, exactly once.
            assertEquals(listOf(DataSource.toDataSource(context, Uri.fromFile(video))), sources)

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.waitForIdle()
            // Once playback ends, the video view is removed and the still shows.
            assertNull(scenario.motionView())
        }
    }

    @Test
    fun aVideoThatIsGoneBeforeItPlaysShowsTheStill() {
        launchApp().use { scenario ->
            val video = openMotionCard(scenario)
            // The file is deleted after it was cut but before the surface exists, so the player
            // fails on open.
            video.delete()
            // The shadow opens no file, so it is told to fail as MediaPlayer does for a missing one.
            ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.fromFile(video)), FileNotFoundException(video.path))
            scenario.showSurface()
            compose.waitForIdle()
            // The failure falls back to the still, just as the end of playback does.
            assertNull(scenario.motionView())
        }
    }

    private fun fontOf(text: String): FontFamily? {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // single() fails if the text matched anything other than one layout.
        return layouts.single().layoutInput.style.fontFamily
    }

    private fun screenshot() = compose.onRoot().captureToImage().asAndroidBitmap()

    /**
     * Positive means bluer than red: the card's red gives -180 and its blue gives 180.
     */
    private fun blueness(pixel: Int) = Color.blue(pixel) - Color.red(pixel)

    /**
     * first() throws when no row shows blue.
     */
    private fun firstBlueRow(screen: Bitmap) = photoRows(screen).first { blueness(screen.getPixel(screen.width / 2, it)) > 0 }

    /** The rows down the middle of the screen that show the photo's red or blue. */
    private fun photoRows(screen: Bitmap) = (0 until screen.height).filter { y ->
        val pixel = screen.getPixel(screen.width / 2, y)
        // Red (220,40,40) and blue (40,60,220) pass with green under 90 and |blueness| of 180.
        // Greys and light page colours, where red is close to blue, fail.
        Color.green(pixel) < 90 && abs(blueness(pixel)) > 120
    }

    private fun ActivityScenario<MainActivity>.motionView(): MotionPhotoTextureView? {
        var found: MotionPhotoTextureView? = null
        fun search(view: View) {
            // If there are several, the last one found wins.
            if (view is MotionPhotoTextureView) found = view
            if (view is ViewGroup) (0 until view.childCount).forEach { search(view.getChildAt(it)) }
        }
        // The walk runs on the main thread, from the window's decor view down.
        onActivity { search(it.window.decorView) }
        return found
    }
}
