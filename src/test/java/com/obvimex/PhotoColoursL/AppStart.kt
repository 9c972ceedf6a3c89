package com.obvimex.PhotoColoursL

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: launches MainActivity from its launcher intent, as Android does, and saves
 * its first screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    // The rule's clock drives the frames, which the screens' endless animations would otherwise
    // keep requesting forever.
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs as a plain test, so the saved screen is a side effect of an ordinary test run.
     */
    @Test
    fun start() {
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            // The capture stays inside use, because closing the scenario destroys the activity and
            // leaves no root to capture.
            val screen = compose.onRoot().captureToImage().asAndroidBitmap()
            // FileOutputStream does not create the target directory. The quality of 100 has no
            // effect on PNG, which is lossless.
            File("target/app-start.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
