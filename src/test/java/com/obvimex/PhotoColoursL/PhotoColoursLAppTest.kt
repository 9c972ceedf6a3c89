/*
 * Drives the whole app from the user's side under Robolectric: consent and whether agreement lasts
 * across launches, refusal closing the activity, the palette's hex codes and copying one, recovery
 * after a file that is no image, and the settings pages. Nodes are found by their visible Chinese
 * text, so changing any of those strings means changing them here too.
 */
package com.obvimex.PhotoColoursL

import android.content.ClipboardManager
import android.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoColoursLAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun consentIsKeptOnceAgreedAndItsDocumentsReturn() {
        launchApp(acceptedLegal = false).use {
            compose.onNodeWithText("查看隐私政策").performClick()
            compose.onNodeWithText("隐私政策").assertIsDisplayed()
            pressBack()
            compose.onNodeWithText("同意并继续").performClick()
            compose.onAllNodesWithText("同意并继续").assertCountEquals(0)
        }
        // Launched from the launcher intent rather than through launchApp, so only what the first
        // run stored can keep the consent buttons away.
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.onAllNodesWithText("同意并继续").assertCountEquals(0)
        }
    }

    @Test
    fun refusingConsentFinishesTheActivity() {
        launchApp(acceptedLegal = false).use { scenario ->
            compose.onNodeWithText("我不同意").performClick()
            // The check runs through onActivity, which hands the block the live activity.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun pickedPhotoShowsSixHexCodesAndASwatchTapCopiesIt() {
        launchApp().use { scenario ->
            compose.pickFirstPhoto(scenario, writePhoto("two.jpg", top = Color.rgb(208, 48, 32), bottom = Color.rgb(32, 80, 192)))
            val hexCodes = compose.onAllNodesWithText("#", substring = true).fetchSemanticsNodes()
                .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
            // Other nodes may contain '#' too, so only exact # plus six upper-case hex digits
            // count; a two-colour photo must yield six.
            assertEquals(6, hexCodes.count { it.matches(Regex("#[0-9A-F]{6}")) })

            compose.onNodeWithText(hexCodes[0]).performClick()
            // The ?. chain turns a missing clipboard or empty clip into a null that fails the
            // assertion.
            val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
            assertEquals(hexCodes[0], clip?.getItemAt(0)?.text)
            compose.onNodeWithText("已复制 ${hexCodes[0]}").assertExists()
        }
    }

    @Test
    fun aFileThatIsNoImageShowsTheErrorAndTheAppStaysUsable() {
        // Plain text under a .jpg name, so only decoding can reject it.
        val notAnImage = File(context.cacheDir, "notes.jpg").apply { writeText("no picture here") }
        launchApp().use { scenario ->
            compose.clickButton(1)
            scenario.answerPicker(android.net.Uri.fromFile(notAnImage))
            // Matched as a substring, so any text after 图片加载失败 does not matter.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("图片加载失败", substring = true).fetchSemanticsNodes().isNotEmpty() }

            // A real photo must still load afterwards.
            compose.pickFirstPhoto(scenario, writePhoto("after.jpg", top = Color.WHITE, bottom = Color.BLACK))
        }
    }

    @Test
    fun settingsSwitchTheModeAndOpenTheLegalAndFeedbackPages() {
        launchApp().use {
            compose.clickButton(0)
            compose.onNodeWithText("用户协议").performScrollTo().performClick()
            compose.onNodeWithText("用户协议").assertIsDisplayed()
            pressBack()
            compose.onNodeWithText("用户反馈").performScrollTo().performClick()
            compose.onNodeWithText("feedback@mail.example").assertIsDisplayed()
            // The page's own back arrow, the only clickable on it.
            compose.clickButton(0)
            compose.onNodeWithText("灵动卡片").performScrollTo().performClick()
            // The mode's subtitle appearing confirms the selection.
            compose.onNodeWithText(CreationMode.DynamicCard.subtitle).assertIsDisplayed()
        }
    }
}
