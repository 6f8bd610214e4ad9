/*
 * Drives `MainActivity` through Compose against the stub server, one test for each catalog job B1
 * to B10. The rule chain wraps the Compose rule inside the harness, so the server, routing and
 * bound playback service exist before the activity starts and outlive its teardown. The helpers
 * wait for text instead of asserting at once, because loading runs on other threads.
 * `listRequests` turns the server's log into the list-endpoint calls the app made, so tests can
 * assert exactly when the network is used.
 */
package ru.tellera.gestaltlectory

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

// The catalog jobs B1-B10 from MainActivity against the stand-in.
@RunWith(AndroidJUnit4::class)
class CatalogTest {
    /**
     * Not a rule by itself; it is ordered by the chain below.
     */
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()
    /**
     * `HomeStateRepository` outlives a test, so an order chosen in an earlier test would carry
     * over. The assertions here expect oldest first.
     */
    init { HomeStateRepository.newestFirst = false }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * In oldest-first order this title heads the list, so seeing it means the catalog has loaded.
     */
    private val first = "Контакт и граница контакта"
    /**
     * Built anew on each access, over the app's storage as it stands at that moment.
     */
    private val store get() = LocalStore(harness.app)
    /**
     * Reads the same catalog.json file the app writes.
     */
    private val cache get() = CatalogCache(File(harness.app.filesDir, "catalog.json"))
    /**
     * `launch` closes any earlier scenario, so calling `start` twice is a cold restart that reads
     * the cache.
     */
    private fun start() { harness.launch(); shown(first) }
    private fun listRequests() = harness.stub.requests.map { it.path }.filter { it.startsWith("/api/lectory/lectures/") }
    /**
     * These lectures carry only an id and a title.
     */
    private fun add(vararg ids: Int) = ids.forEach { harness.stub.addLecture(JSONObject().put("id", it).put("title", "Лекция $it")) }
    private fun text(t: String) = compose.onNodeWithText(t)
    /**
     * The scroll fails for nodes outside a scrollable container, and that failure is ignored.
     */
    private fun tap(t: String) = text(t).apply { runCatching { performScrollTo() } }.performClick()
    private fun icon(d: String) = compose.onNodeWithContentDescription(d).performClick()
    /**
     * The catalog list is the node that can scroll to a child.
     */
    private fun list() = compose.onNode(hasScrollToNodeAction())
    /**
     * When the wait times out, prints what the screen does show, then rethrows.
     */
    private fun shown(vararg t: String) = t.forEach { try { compose.waitForText(it) } catch (e: Throwable) { println("Not shown: $it; screen: ${compose.screenTexts()}"); throw e } }
    /**
     * Waits up to 5 s until no node carries any of the texts. Only composed nodes count.
     */
    private fun gone(vararg t: String) = compose.waitUntil(5000) { t.none { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    /**
     * A full-height swipe down is the pull to refresh. The idle lets the request and its result go
     * through.
     */
    private fun pull() { list().performTouchInput { swipeDown(top, bottom) }; harness.idle(300) }
    private fun search(q: String) { compose.onNode(hasSetTextAction()).performTextReplacement(q); icon("Искать") }
    /**
     * Scrolls first, because the card may not be composed yet.
     */
    private fun longPress(t: String) { list().performScrollToNode(hasText(t)); text(t).performTouchInput { longClick() } }
    // Listening progress without a history entry, so no resume card shows.
    private fun heard(id: Int, position: Int, duration: Int = 0) =
        LecturePositions.open(harness.app).edit().putInt("progress_$id", position).putInt("duration_$id", duration).commit()

    /**
     * The first launch makes one full-page request and caches 15 lectures. A relaunch within the
     * day makes no request, even though the server now has lecture 17. Pulling forces the
     * newest-first probe and then a full fetch. The new lecture gets the "Новые · 1" chip and a
     * "Новая" badge, and the cache grows to 16.
     */
    @Test fun b1LoadsOnceCachesAndMarksAddedLectures() {
        start()
        assertEquals(listOf("/api/lectory/lectures/?page=1&per_page=100&search="), listRequests())
        assertEquals(15, cache.read()!!.items.size)
        add(17)
        start()
        harness.idle(300)
        assertEquals(1, listRequests().size)
        pull()
        shown("Новые · 1")
        assertEquals(listOf("?page=1&per_page=1&search=&order=desc", "?page=1&per_page=100&search="), listRequests().drop(1).map { it.substringAfter("/lectures/") })
        list().performScrollToNode(hasText("Лекция 17"))
        compose.onNode(hasText("Лекция 17") and hasText("Новая")).assertExists()
        assertEquals(16, cache.read()!!.items.size)
    }

    /**
     * There are 85 lectures in all. The favourite, the 25% progress (30 000 of 120 000 ms) and the
     * download each mark their own card. The first page stops at Лекция 165, 80 cards counting the
     * 15 lectures and 101 to 165, and "Показать ещё" brings in the rest. The order button shows
     * the current order, and choosing newest first puts Лекция 170 at the top.
     */
    @Test fun b2PagesOrdersAndMarksCards() {
        add(*(101..170).toList().toIntArray())
        store.toggleFavorite(1)
        heard(2, 30_000, 120_000)
        harness.download(3)
        start()
        compose.onNode(hasText(first) and hasContentDescription("В избранном")).assertExists()
        list().performScrollToNode(hasText("Феноменологический метод"))
        compose.onNode(hasText("Феноменологический метод") and hasContentDescription("Скачана")).assertExists()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.25f, 0f..1f)), true).assertExists()
        list().performScrollToNode(hasText("Лекция 125"))
        list().performScrollToNode(hasText("Лекция 165"))
        gone("Лекция 166")
        list().performScrollToNode(hasText("Показать ещё"))
        tap("Показать ещё")
        list().performScrollToNode(hasText("Лекция 170"))
        list().performScrollToIndex(0)
        tap("Старые сверху")
        tap("Новые сверху")
        shown("Лекция 170")
        gone(first, "Лекция 130")
    }

    /**
     * Typing four words shows a hint that only three count. Submitting narrows the list, clearing
     * removes the hint and the text, and searching with an empty field restores the full list.
     */
    @Test fun b3SearchKeepsThreeWordsWithHintClearAndHelp() {
        start()
        compose.onNode(hasSetTextAction()).performTextInput("петр 2015 инт лишнее")
        shown("Поиск учитывает первые 3 слова")
        compose.onNode(hasSetTextAction()).performImeAction()
        gone("Цикл опыта в гештальт-терапии")
        text(first).assertExists()
        icon("Очистить поиск")
        gone("Поиск учитывает первые 3 слова", "петр 2015 инт лишнее")
        icon("Искать")
        shown("Цикл опыта в гештальт-терапии")
        icon("Как искать")
        shown("Можно вводить до трех слов")
        tap("Понятно")
        gone("Можно вводить до трех слов")
    }

    /**
     * Progress on lecture 9 makes it count as heard, so the unheard filter removes a card. Facet
     * dialogs have their own search field. Filters combine until every card is gone. Then the
     * empty panel has its own "Сбросить", the second node with that text, and it brings back the
     * list and the facet chips.
     */
    @Test fun b4FacetDialogsChipsResetAndEmptyPanel() {
        heard(9, 1000)
        start()
        tap("Доклады авторов")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("волк")
        gone("Петров Иван")
        tap("Волкова Мария")
        shown("Незавершённые гештальты")
        gone(first)
        tap("Статьи")
        gone("Незавершённые гештальты")
        tap("Непрослушанные")
        gone("Диалогический подход в терапии")
        text("Стыд и поддержка").assertExists()
        tap("Сбросить")
        shown(first)
        tap("Мероприятие")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("лет")
        tap("Летняя школа")
        shown("Феноменологический метод")
        gone(first)
        tap("Год")
        tap("2022")
        shown("Гештальт-терапия пар")
        gone("Феноменологический метод")
        tap("Скачанные")
        shown("По выбранным условиям ничего не найдено")
        compose.onAllNodesWithText("Сбросить")[1].performClick()
        shown(first, "Доклады авторов", "Год")
    }

    /**
     * The authors screen pairs each name with its lecture count, and choosing an author filters
     * the catalog and keeps the name shown.
     */
    @Test fun b5AuthorsScreenChoosesAnAuthor() {
        start()
        tap("Авторы")
        compose.onNode(hasText("Кузнецов Олег") and hasText("3")).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("смир")
        gone("Петров Иван")
        compose.onNode(hasText("Смирнова Анна") and hasText("4")).assertExists()
        tap("Смирнова Анна")
        shown("Цикл опыта в гештальт-терапии", "Прерывания контакта: интроекция")
        gone(first)
        text("Смирнова Анна").assertExists()
    }

    /**
     * Ageing `checkedAt` by 25 hours makes the next start due for a check. The probe finds
     * lectures 17 and 18, and their chip filters the list down to them.
     */
    @Test fun b6StaleCacheFindsAndShowsNewLectures() {
        start()
        add(17, 18)
        cache.write(cache.read()!!.copy(checkedAt = System.currentTimeMillis() - 25 * 3600_000L))
        start()
        shown("Новые · 2")
        tap("Новые · 2")
        shown("Лекция 17", "Лекция 18")
        gone(first)
    }

    /**
     * A random source that always returns 4 makes the server pick lecture 5. Both the random
     * request and the detail's text request must go out, in that order.
     */
    @Test fun b7RandomLectureOpensItsDetail() {
        harness.stub.random = object : Random() { override fun nextInt(bound: Int) = 4 }
        start()
        tap("Случайная лекция")
        shown("Лекция №5", "Здесь и сейчас: работа с настоящим")
        val asked = { harness.stub.requests.map { it.path }.filter { "/random/" in it || "/lecture/" in it } }
        compose.waitUntil { asked().size > 1 }
        assertEquals(listOf("/api/lectory/random/?type=lecture", "/api/lectory/lecture/5/?format=text"), asked())
    }

    /**
     * Offline, the start reports no connection, and the offline button still lists the downloaded
     * lecture. A 304 is reported as an error code. A 429 with Retry-After 3 opens a 3 s window in
     * which a refresh only says busy: 2 list requests in all, since the offline launch never
     * reached the server. After the window the refresh loads. With a 30 s delay, the button for
     * the last or fallback list brings back the full list and clears the query.
     */
    @Test fun b8ErrorsRetryWindowOfflineAndSpinnerReset() {
        harness.download(3)
        harness.offline(true)
        harness.launch()
        shown("Нет соединения с сервером")
        tap("Офлайн")
        shown("Скачанные лекции", "Феноменологический метод")
        tap("Назад")
        harness.offline(false)
        harness.stub.fail("/api/lectory/lectures/", 304)
        pull()
        shown("Сервер ответил ошибкой 304")
        harness.stub.fail("/api/lectory/lectures/", 429, retryAfter = 3)
        pull()
        shown("Слишком много запросов. Повторите через 3 с")
        tap("Обновить данные")
        shown("Сервер занят. Повторите через")
        assertEquals(2, listRequests().size)
        // Real time, so the whole 3 s window has passed before the next refresh.
        Thread.sleep(3000)
        tap("Обновить данные")
        shown(first)
        search("яяя")
        gone(first)
        harness.stub.delayMillis = 30_000
        pull()
        tap("Показать последние или запасное")
        shown(first)
        text("яяя").assertDoesNotExist()
    }

    /**
     * Saved progress of 3 000 of 8 000 ms shows as 0:03 on the resume card. The pause button
     * appears only once playback has really started, so the wait keeps idling the looper and the
     * players' threads.
     */
    @Test fun b9ResumeCardPlaysAndHides() {
        harness.download(2)
        store.saveProgress(2, 3_000, 8_000)
        start()
        shown("Продолжить с 0:03")
        icon("Продолжить")
        compose.waitUntil(15_000) { harness.idle(50); compose.onAllNodesWithContentDescription("Пауза").fetchSemanticsNodes().isNotEmpty() }
        text("2. Цикл опыта в гештальт-терапии Смирнова Анна").assertExists()
        icon("Скрыть")
        compose.waitUntil { compose.onAllNodesWithText("Продолжить с", true).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Long pressing starts selection, and taps then add cards instead of opening them. Saving into
     * a new collection, then adding lecture 3 into it, gives one collection holding 1, 2 and 3. A
     * cancelled selection saves nothing.
     */
    @Test fun b10SelectionSavesIntoNewAndExistingCollection() {
        start()
        longPress(first)
        shown("Выбрано: 1")
        tap("Цикл опыта в гештальт-терапии")
        shown("Выбрано: 2")
        tap("Сохранить")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Основы")
        compose.onNode(hasText("Сохранить") and hasAnyAncestor(isDialog())).performClick()
        gone("Выбрано: 2")
        longPress("Феноменологический метод")
        tap("Сохранить")
        tap("Основы")
        longPress("Феноменологический метод")
        tap("Отмена")
        gone("Выбрано: 1")
        val saved = PersonalLibrary(harness.app.getSharedPreferences("lectory", 0), LecturePositions.open(harness.app)).collections()
        assertEquals(listOf("Основы" to listOf(1, 2, 3)), saved.map { it.name to it.lectures })
    }
}
