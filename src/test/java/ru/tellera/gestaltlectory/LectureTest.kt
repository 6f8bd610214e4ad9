/*
 * Drives the lecture page, the reader and the bookmarks list through Compose and checks what
 * reaches storage, intents, the clipboard, toasts and the stub server. The shared helpers turn
 * every action into a wait, a scroll and a click followed by idling, and `until` polls a condition
 * while letting the looper and worker threads move on. `library` reads the same preferences the
 * app writes, so assertions see the saved bookmarks and collections directly. Graphics render
 * natively so text layout, selection and scroll ranges carry real values.
 */
package ru.tellera.gestaltlectory

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// Area helpers: tap a text or description (scrolled into view), wait while the app's threads go on.
fun ComposeTestRule.tap(text: String, description: Boolean = false) {
    // Screens fill in asynchronously, so this waits up to 15 s for the node before acting.
    waitUntil(15_000) { nodes(text, description).fetchSemanticsNodes().isNotEmpty() }
    // When several nodes match, the first is used. Nodes outside a scroll container make the
    // scroll throw, and that is ignored.
    nodes(text, description).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

private fun ComposeTestRule.nodes(text: String, description: Boolean) =
    if (description) onAllNodesWithContentDescription(text) else onAllNodesWithText(text)

/**
 * Checks once, without waiting, for the text as a substring.
 */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/**
 * The deadline is real time, and each round idles about 100 ms of looper time. It fails with
 * "timed out" by way of `check`.
 */
fun AppHarness.until(timeout: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(100)
    }
}

/**
 * Uses the same "lectory" preferences and positions store the app uses.
 */
fun AppHarness.library() = PersonalLibrary(app.getSharedPreferences("lectory", Context.MODE_PRIVATE), LecturePositions.open(app))

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class LectureTest {
    private val harness = AppHarness()
    // Effects resume on the main thread, as on a device (the rule's default resumes them where they left off).
    private val compose = createEmptyComposeRule(Dispatchers.Main)

    // The harness surrounds the Compose rule, so the server and service outlive the activity's
    // teardown.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun detailShowsTheLectureAndItsActions() {
        // A quote bookmark is saved first, so the page lists a saved passage and the offline
        // reader text can be matched against it.
        harness.library().save(LectureBookmark(lectureId = 1, title = "Контакт и граница контакта", audio = false, position = 0, quote = "Контакт — центральное понятие", isQuote = true))
        harness.launch()
        compose.tap("Контакт и граница контакта")
        compose.waitForText("Лекция №1")
        assertTrue(compose.shows("Петров Иван · 2015 · Интенсив 2015"))
        // Waits until the stub server has a track entry for lecture 1 before using the page's
        // actions.
        harness.until { harness.stub.tracks.any { it.first == 1 } }
        compose.tap("В избранное", description = true)
        compose.onNodeWithContentDescription("Убрать из избранного").assertExists()
        assertEquals(setOf(1), LocalStore(harness.app).favorites())
        compose.tap("В подборку")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Основы")
        compose.tap("Сохранить")
        assertEquals(listOf(listOf(1)), harness.library().collections().map { it.lectures })
        compose.tap("Источник")
        // The source action opens a view intent for the lecture's archive address.
        val source = shadowOf(harness.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://lectory.example/archive/1/", source.action to source.dataString)
        compose.tap("Скачать")
        // The download can take a while; its end shows as the delete button.
        harness.until(60_000) { compose.shows("Удалить офлайн-копию") }
        // The saved copy's text reads without the server.
        harness.offline(true)
        // Offline, the reader still opens, so its text comes from the saved copy.
        openReader()
        assertTrue(readerText().startsWith("Контакт — центральное понятие"))
        back()
        harness.offline(false)
        compose.tap("Удалить офлайн-копию")
        compose.waitForText("Скачать")
        compose.tap("Закладки и цитаты")
        compose.waitForText("«Контакт — центральное понятие»")
        // The related lectures sit in their own list at the foot of the page.
        compose.onNode(hasScrollAction() and !hasScrollToIndexAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5000f) }
        compose.tap("Здесь и сейчас: работа с настоящим")
        compose.waitForText("Лекция №5")
        compose.tap("Слушать")
        // Listening to lecture 5 requests its audio from the server.
        harness.until { harness.stub.requests.any { it.path.startsWith("/media/audio/5.wav") } }
    }

    // Waits for idle after the back press so the next lookup sees the previous screen.
    private fun back() {
        Espresso.pressBack()
        compose.waitForIdle()
    }
    // The reader text carries the tag "reader-text".
    private val reader get() = compose.onNodeWithTag("reader-text")
    // The scroll container is the one that holds the tagged reader text.
    private val readerScroll get() = compose.onNode(hasScrollAction() and hasAnyDescendant(hasTestTag("reader-text")))
    // The reader exposes editable text, which is what lets tests read and set a selection.
    private fun readerText() = reader.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun readerSelection() = reader.fetchSemanticsNode().config[SemanticsProperties.TextSelectionRange]
    // The current vertical scroll offset of the reader.
    private fun scrolled() = readerScroll.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()
    private fun keepsScreenOn(scenario: ActivityScenario<MainActivity>): Boolean {
        var on = false
        // `onActivity` runs on the main thread before returning, so `on` is set when read.
        scenario.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        return on
    }
    // With a title, first opens that lecture's page from the catalog.
    private fun openReader(title: String? = null) {
        title?.let { compose.tap(it) }
        compose.tap("Читать")
        awaitReader()
    }
    // The reader appears asynchronously; the idle lets a restored scroll or selection settle.
    private fun awaitReader() {
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("reader-text").fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
    }

    // Paragraphs are kept with exactly one blank line between them, never two. The screen stays on
    // only while the reader is open. Look choices show as the current values. Finding "цикл" gives
    // 3 matches, stepped with the next button. The scroll position reaches LocalStore as an
    // integer, and reopening restores exactly that offset.
    @Test
    fun readerShowsTheTextWithItsLookFindAndPlace() {
        val scenario = harness.launch()
        openReader("Цикл опыта в гештальт-терапии")
        assertTrue(readerText().contains("отступление.\n\nНа каждом") && !readerText().contains("\n\n\n"))
        assertTrue(keepsScreenOn(scenario))
        compose.tap("Свет")
        compose.tap("Сепия")
        compose.tap("С засечками")
        compose.tap("Обычный")
        assertTrue(compose.shows("Сепия") && compose.shows("Без засечек") && compose.shows("Свободный"))
        compose.tap("Поиск")
        compose.onAllNodes(hasSetTextAction()).filterToOne(!hasTestTag("reader-text")).performTextInput("цикл")
        compose.tap("Найти")
        compose.waitForText("1 из 3")
        compose.tap("Следующее совпадение", description = true)
        compose.waitForText("2 из 3")
        compose.tap("Поиск")
        readerScroll.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5000f) }
        compose.waitForIdle()
        val bottom = scrolled()
        assertTrue(bottom > 0f)
        // The position is saved asynchronously, so this waits for the stored value before leaving.
        harness.until { LocalStore(harness.app).readerScroll(2) == bottom.toInt() }
        back()
        assertTrue(!keepsScreenOn(scenario))
        openReader()
        assertEquals(bottom, scrolled())
    }

    @Test
    fun readerSavesPlacesAndQuotesThatOpenAtTheirPassage() {
        // Index 2 of the server's lectures is the one opened below. The sentence appears twice,
        // and `start` is its second occurrence, so a match by text alone would land on the first.
        val article = harness.stub.lectures[2].getString("article")
        val sentence = "Описание без интерпретации возвращает клиенту авторство его опыта."
        val start = article.indexOf(sentence, article.indexOf(sentence) + 1)
        harness.launch()
        openReader("Феноменологический метод")
        readerScroll.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 300f) }
        // A bookmark after scrolling saves a position past the start, and its quote is the
        // article's text at that position.
        compose.tap("Закладка")
        assertEquals("Закладка добавлена", ShadowToast.getTextOfLatestToast())
        val place = harness.library().bookmarks().single()
        assertTrue(!place.isQuote && place.position > 0 && article.startsWith(place.quote, place.position))
        // The selection is one character wider on each side, yet the saved quote is exactly the
        // sentence at `start`. The quote, saved second, comes first in `bookmarks()`.
        reader.performTextInputSelection(TextRange(start - 1, start + sentence.length + 1))
        compose.tap("Цитата")
        assertEquals("Цитата сохранена", ShadowToast.getTextOfLatestToast())
        val quote = harness.library().bookmarks().first()
        assertEquals(Triple(true, start, sentence), Triple(quote.isQuote, quote.position, quote.quote))
        // Opened from the lecture's page, and again after the text changed before it.
        for (shift in listOf(0, 13)) {
            // The second round prefixes the article with "Вступление." and a blank line, 11 + 2 =
            // 13 characters, so the selection must move by 13 from the stored position.
            if (shift > 0) harness.stub.addLecture(JSONObject(harness.stub.lectures[2].toString()).put("article", "Вступление.\n\n$article"))
            back()
            compose.tap("Закладки и цитаты")
            compose.tap("«$sentence»")
            awaitReader()
            // The quote opens with its own text selected and the reader scrolled to it.
            assertEquals(TextRange(start + shift, start + shift + sentence.length), readerSelection())
            assertTrue(scrolled() > 0f)
        }
    }

    @Test
    fun bookmarksListOpensLabelsCopiesSharesAndDeletes() {
        // Same sentence as in the reader test; the quote below stores it at position 429.
        val sentence = "Описание без интерпретации возвращает клиенту авторство его опыта."
        val library = harness.library()
        library.save(LectureBookmark(lectureId = 2, title = "Цикл опыта в гештальт-терапии", audio = false, position = 0, quote = "Цикл опыта описывает"))
        library.save(LectureBookmark(lectureId = 3, title = "Феноменологический метод", audio = false, position = 429, quote = sentence, isQuote = true))
        library.save(LectureBookmark(lectureId = 1, title = "Контакт и граница контакта", audio = true, position = 2_000))
        harness.launch()
        compose.waitForText("Контакт и граница контакта")
        compose.tap("Моё")
        compose.tap("Закладки")
        // Three bookmarks on three lectures give 3 lectures and 3 entries.
        compose.waitForText("Лекций: 3 · Записей: 3")
        compose.tap("Феноменологический метод")
        compose.tap("Действия со строкой", description = true)
        compose.tap("Подпись")
        // The label is typed with spaces around it and saved trimmed.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(" главное ")
        compose.tap("Сохранить")
        compose.waitForText("главное")
        assertEquals("главное", harness.library().bookmarks().first { it.isQuote }.note)
        compose.tap("Действия со строкой", description = true)
        compose.tap("Скопировать цитату")
        val clipboard = harness.app.getSystemService(ClipboardManager::class.java)
        assertEquals(sentence, clipboard!!.primaryClip!!.getItemAt(0).text)
        compose.tap("Действия со строкой", description = true)
        compose.tap("Поделиться цитатой")
        val chooser = shadowOf(harness.app).nextStartedActivity
        // Sharing goes through a chooser wrapping a send intent whose text is the quote in
        // guillemets, a line break, a dash and the title.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        assertEquals("«$sentence»\n— Феноменологический метод", send.getStringExtra(Intent.EXTRA_TEXT))
        compose.tap("«$sentence»")
        awaitReader()
        // Opening the quote selects the sentence at its stored position, 429.
        assertEquals(TextRange(429, 429 + sentence.length), readerSelection())
        back()
        compose.tap("Закладки")
        compose.tap("Феноменологический метод")
        compose.tap("Действия со строкой", description = true)
        compose.tap("Удалить")
        compose.waitForText("Удалить цитату?")
        // The dialog's confirm button is the last node with this text, after the row action.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        compose.waitForText("Лекций: 2 · Записей: 2")
        assertEquals(2, harness.library().bookmarks().size)
        // Nothing plays yet: the lecture's audio address is fetched, and the player opens with it.
        compose.tap("Контакт и граница контакта")
        // The audio bookmark shows its 2 000 ms position as 0:02.
        compose.tap("Аудио · 0:02")
        compose.waitForText("Плеер")
        assertTrue(compose.shows("Лекция №1"))
        harness.until { harness.stub.requests.any { it.path.startsWith("/media/audio/1.wav") } }
    }
}
