/*
 * Launches MainActivity through the harness and checks the first screen and the navigation. The
 * first test waits for a catalog title, prints all screen texts, checks the tab labels and a
 * lecture, and saves a PNG of the drawn window. The second walks through the tabs, news, a
 * lecture, its player and its reader using system back, and checks when the notification
 * permission is requested.
 */
package ru.tellera.gestaltlectory

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app, also its start command: MainActivity against the server stand-in shows
 * the catalog; the test prints the texts on the screen and writes target/start-screenshot.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class StartTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * The harness is the outer rule, so its setup comes before the compose rule's.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun mainActivityShowsTheServersLectures() {
        val scenario = harness.launch()
        compose.waitForText("Контакт и граница контакта")
        // Idling after the text appears lets the rest of the screen settle before its texts are
        // read.
        compose.waitForIdle()
        val texts = compose.screenTexts()
        println(texts.joinToString("\n", "--- screen ---\n", "\n--------------"))
        assertTrue(texts.containsAll(listOf("Каталог", "Моё", "Ещё", "Цикл опыта в гештальт-терапии")))
        // Draws the decor view into a bitmap of the same size and saves it at quality 100,
        // relative to the working directory.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    // A1 and A2: the tabs switch, routes open and system back leads the way the user came; the
    // notification permission is asked only once playback needs it.
    @Test
    fun tabsRoutesAndBackFollowTheUser() {
        val scenario = harness.launch()
        compose.waitForText("Контакт и граница контакта")
        // Scrolls the node into view where possible; the failure for a node outside a scrollable
        // list is ignored.
        fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        tap("Моё")
        compose.waitForText("Избранное")
        tap("Ещё")
        tap("Новости")
        compose.waitForText("Подробнее")
        // Back from news returns to Ещё, shown by its mailbox entry.
        Espresso.pressBack()
        compose.waitForText("Переписка с администратором")
        // A second back leaves Ещё, for a screen showing Случайная лекция.
        Espresso.pressBack()
        compose.waitForText("Случайная лекция")
        tap("Цикл опыта в гештальт-терапии")
        compose.waitForText("Лекция №2")
        // No permission has been requested before playback.
        scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        tap("Слушать")
        scenario.onActivity {
            // Playback requests POST_NOTIFICATIONS and nothing else.
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        tap("Читать")
        compose.waitForText("Свет")
        // Back leads from the reader to the lecture page, then to the list.
        Espresso.pressBack()
        compose.waitForText("Лекция №2")
        Espresso.pressBack()
        compose.waitForText("Случайная лекция")
    }
}
