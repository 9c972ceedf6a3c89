package com.obvimex.PhotoColoursL

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

val context: Context get() = ApplicationProvider.getApplicationContext()

/** The intent that the launcher sends, resolved from the manifest. */
fun launcherIntent(): Intent {
    // Throws if the manifest declares no launcher activity.
    return requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
}

/** Starts MainActivity as the launcher does, with the legal consent given before unless told not to. */
fun launchApp(acceptedLegal: Boolean = true): ActivityScenario<MainActivity> {
    // Stored before launch, so MainActivity reads the consent state when it starts.
    setAcceptedLegal(context, acceptedLegal)
    return ActivityScenario.launch(launcherIntent())
}

/** A 240x160 JPEG with [top] over [bottom] in the cache, EXIF set by [exif]. */
fun writePhoto(name: String, top: Int, bottom: Int, exif: ExifInterface.() -> Unit = {}): Uri {
    val bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawRect(0f, 0f, 240f, 80f, Paint().apply { color = top })
        drawRect(0f, 80f, 240f, 160f, Paint().apply { color = bottom })
    }
    val file = File(context.cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    // The file must be closed by use above before EXIF is rewritten, or saveAttributes works on a
    // partly written JPEG.
    ExifInterface(file.path).apply(exif).saveAttributes()
    return Uri.fromFile(file)
}

/** Answers the photo picker that the app has just opened with [uri]. */
fun ActivityScenario<MainActivity>.answerPicker(uri: Uri) = onActivity { activity ->
    val picker = shadowOf(activity).nextStartedActivityForResult
    // The picker's own intent is passed back so the result matches that pending request; the URI
    // rides in the result's data.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** The index-th clickable on screen; the round icon buttons carry no text to find them by. */
fun ComposeTestRule.clickButton(index: Int) {
    onAllNodes(hasClickAction())[index].performClick()
}

/** Picks [uri] with the empty screen's + button and waits for the loaded screen's top bar. */
fun ComposeTestRule.pickFirstPhoto(scenario: ActivityScenario<MainActivity>, uri: Uri) {
    clickButton(1)
    scenario.answerPicker(uri)
    // The title shows only once the photo has loaded, so this waits up to 10 seconds and fails on
    // timeout.
    waitUntil(10_000) { onAllNodesWithText("PhotoColours").fetchSemanticsNodes().isNotEmpty() }
}
