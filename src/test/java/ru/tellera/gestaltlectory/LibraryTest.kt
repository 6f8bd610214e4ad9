/*
 * Drives the running app through Compose UI for the personal library: favourites, collections, the
 * offline and history screens, and settings with theme, font scale, export and import. AppHarness
 * is the outer rule, so it is set up before the empty compose rule and torn down after it. Each
 * test starts the activity itself with harness.launch. Data seeded through harness.library() or
 * LocalStore before launch is what the screens show, and data read afterwards checks what the UI
 * wrote. Document pickers are answered through Robolectric shadows, with a local file behind a
 * content URI.
 */
package ru.tellera.gestaltlectory

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class LibraryTest {
    private val harness = AppHarness()
    /**
     * The empty rule launches no activity of its own.
     */
    private val compose = createEmptyComposeRule(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun favouriteMarkedOnALectureShowsInFavouritesAndOpens() {
        harness.launch()
        // The lecture is opened from the catalog and marked, then found again under "Моё" and
        // opened to its page.
        compose.tap("Контакт и граница контакта")
        compose.tap("В избранное", description = true)
        compose.tap("Моё")
        compose.tap("Контакт и граница контакта")
        compose.waitForText("Лекция №1")
    }

    @Test
    fun collectionsAreCreatedRenamedOpenedPlayedTrimmedAndDeleted() {
        // Seeded before launch, so the list already holds it when the screen opens.
        harness.library().saveCollection(LectureCollection(name = "Основы", lectures = listOf(1, 2)))
        harness.launch()
        compose.tap("Моё")
        compose.tap("Подборки")
        compose.tap("Новая подборка")
        // The first editable field in the dialog takes the name.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Первая")
        compose.tap("Сохранить")
        compose.tap("Первая")
        // A freshly created collection opens empty.
        compose.waitForText("Подборка пока пуста")
        compose.tap("Ещё", description = true)
        compose.tap("Переименовать")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Любимые")
        compose.tap("Сохранить")
        compose.waitForText("Любимые")
        compose.tap("Назад", description = true)
        compose.tap("Основы")
        compose.tap("Слушать подборку")
        // Playing the collection starts with its first lecture, so the stub server sees a request
        // for lecture 1's audio.
        harness.until { harness.stub.requests.any { it.path.startsWith("/media/audio/1.wav") } }
        compose.tap("Убрать из подборки", description = true)
        // The removal is stored, leaving only lecture 2.
        harness.until { harness.library().collections().first().lectures == listOf(2) }
        compose.tap("Ещё", description = true)
        // The menu opened on this collection must offer no delete entry; pressBack then closes it.
        assertFalse(compose.shows("Удалить"))
        Espresso.pressBack()
        compose.tap("Назад", description = true)
        compose.tap("Любимые")
        compose.tap("Ещё", description = true)
        compose.tap("Удалить")
        // Deleting the renamed collection leaves only the seeded one.
        harness.until { harness.library().collections().map { it.name } == listOf("Основы") }
    }

    @Test
    fun offlineAndHistoryButtonsOpenTheirScreens() {
        // A saved position (2 s of 8 s) puts lecture 2 into history, so its title must show there.
        LocalStore(harness.app).saveProgress(2, 2_000, 8_000)
        harness.launch()
        compose.tap("Моё")
        compose.tap("Оффлайн")
        compose.waitForText("Скачанные лекции")
        // Nothing was downloaded, so the offline screen shows its empty placeholder.
        compose.waitForText("Здесь будут лекции")
        compose.tap("Назад")
        compose.tap("История")
        compose.waitForText("Архив прослушивания")
        compose.waitForText("Цикл опыта в гештальт-терапии")
    }

    @Test
    fun settingsApplyThemeAndFontScaleAndMoveTheLibrary() {
        val files = harness.app.filesDir
        var scenario = harness.launch()
        // Reaches settings through the overflow entry, again after the restart.
        fun settings() {
            compose.tap("Ещё")
            compose.tap("Настройки")
        }
        // Answers the document picker that the app has just started.
        fun answer(action: String, file: File) {
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivityForResult
                assertEquals(action, started.intent.action)
                // The picked document: a file the resolver writes or reads.
                val uri = Uri.parse("content://documents/${file.name}")
                // Both suppliers are registered, so one URI serves the export's writes and the
                // import's reads.
                shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
                shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
                // Delivers RESULT_OK with the URI as data, as a real picker would.
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            // Lets the app handle the result before the test reads the file or the screen.
            compose.waitForIdle()
        }
        settings()
        // The heading's height at the default font scale, compared after scaling.
        val before = compose.onNodeWithText("Оформление").fetchSemanticsNode().size.height
        compose.tap("Тема: Как в системе")
        compose.tap("Тёмная")
        // Sets the font slider to 110 through its SetProgress action instead of a drag.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(110f) }
        compose.waitForText("Размер шрифта: 110%")
        assertTrue(compose.onNodeWithText("Оформление").fetchSemanticsNode().size.height > before)
        // The dark theme must turn off the light status-bar appearance.
        scenario.onActivity { assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars) }
        // Export without the positions.
        harness.library().save(LectureBookmark(lectureId = 1, title = "Контакт", audio = true, position = 1_000))
        // With a bookmark and a progress saved, the export has data both in the kept parts and in
        // the excluded part.
        LocalStore(harness.app).saveProgress(1, 1_000)
        compose.tap("Экспортировать")
        // Tapping this part switches it off, so positions are left out.
        compose.tap("Позиции чтения и прослушивания")
        // The dialog's confirm button shares its label with the settings entry; the last match is
        // the confirm button.
        compose.onAllNodesWithText("Экспортировать").onLast().performClick()
        val exported = File(files, "out.json")
        answer(Intent.ACTION_CREATE_DOCUMENT, exported)
        harness.until { compose.shows("Сохранено: избранное, подборки, закладки и цитаты") }
        val backup = JSONObject(exported.readText())
        // One bookmark and no favourites are written, and the positions key is absent entirely.
        assertEquals(listOf(1, 0), listOf(backup.getJSONArray("bookmarks").length(), backup.getJSONArray("favorites").length()))
        assertFalse(backup.has("positions"))
        // Import of another phone's file, then of a broken one.
        val other = File(files, "in.json").apply {
            // Only favourites and positions: enough for a valid version 3 file.
            writeText("""{"format":"gestalt-lectory-library","version":3,"favorites":[2],"positions":{"progress_3":4000}}""")
        }
        compose.tap("Импортировать")
        answer(Intent.ACTION_OPEN_DOCUMENT, other)
        harness.until { compose.shows("Перенесено: избранное 1, подборки 0, закладки 0, позиции 1") }
        // The imported favourite and the 4000 ms position for lecture 3 are now stored.
        assertEquals(setOf(2) to 4_000, LocalStore(harness.app).let { it.favorites() to it.progress(3) })
        // A string position makes the file invalid. The whole import is refused, so favourite 5 is
        // not added either.
        other.writeText("""{"format":"gestalt-lectory-library","version":3,"favorites":[5],"positions":{"progress_3":"x"}}""")
        compose.tap("Импортировать")
        answer(Intent.ACTION_OPEN_DOCUMENT, other)
        harness.until { compose.shows("Файл не подошёл, библиотека не изменилась") }
        assertEquals(setOf(2), LocalStore(harness.app).favorites())
        // Kept after a restart.
        scenario = harness.launch()
        settings()
        compose.waitForText("Тема: Тёмная")
        compose.waitForText("Размер шрифта: 110%")
    }
}
