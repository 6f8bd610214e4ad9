/*
 * Drives MainActivity through the harness and a Compose test rule to check the news, mailbox,
 * about page and usage pings reached from Ещё. Helpers wait with the looper idled, tap by text,
 * press back, and read the data of the next started activity to see which link opened. Unread dots
 * are found by drawing the window into a bitmap and looking for one exact pixel colour inside a
 * text node's bounds. Steps that depend on timers use later, which advances the main looper a
 * minute at a time until a condition holds.
 */
package ru.tellera.gestaltlectory

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The jobs of the Ещё tab on screen, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class MoreTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule(Dispatchers.Main)
    /**
     * The harness is the outer rule, so its setup runs before the compose rule's and its teardown
     * after.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start() {
        // Each call replaces scenario, so back and dot act on the newest activity over the same
        // app data.
        scenario = harness.launch()
        see("Ещё")
    }
    // Waits with the main looper idled, so the app's coroutines and effects go on.
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }
    /**
     * Matches a substring of any text on screen, not a whole text.
     */
    private fun see(text: String) = until { compose.screenTexts().any { text in it } }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * Consumes the next started activity, so each call sees a fresh intent; it is null when
     * nothing was started.
     */
    private fun opened(): Uri? = shadowOf(harness.app).nextStartedActivity?.data

    // The unread dot: a Badge in the theme's error colour inside the entry that shows the text.
    private fun dot(text: String): Boolean {
        compose.waitForIdle()
        // Bounds are read after idling so they match the frame drawn below.
        val r = compose.onNodeWithText(text).fetchSemanticsNode().boundsInWindow
        var found = false
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bitmap))
            // Every pixel in the rectangle is compared for an exact match, so the dot is found
            // only if at least one of its pixels has exactly that colour.
            found = (r.left.toInt() until r.right.toInt()).any { x ->
                (r.top.toInt() until r.bottom.toInt()).any { y -> bitmap.getPixel(x, y) == 0xFF9A2E25.toInt() }
            }
        }
        return found
    }

    @Test
    fun newsFromTheServerWithUnreadDotsLinkCacheRefreshAndStates() {
        start()
        // Waiting for a non-empty news cache makes sure the fetch at start has finished before any
        // dot is checked.
        until { LocalStore(harness.app).newsCache() != "[]" }
        assertTrue(dot("Ещё"))
        tap("Ещё")
        assertTrue(dot("Новости"))
        tap("Новости")
        see("Новые лекции в архиве")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Онлайн-семинар о теле"))
        // The third item has no link, so no "Подробнее".
        val texts = compose.screenTexts()
        // In screen order, the text right after this item's body is expected to be its date.
        assertEquals("2026-11-20", texts[texts.indexOf("В новой версии появилась почта для вопросов редакции.") + 1])
        compose.onAllNodesWithText("Подробнее").onLast().performClick()
        assertEquals(Uri.parse("https://lectory.example/news/4/"), opened())
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onAllNodesWithText("Подробнее")[0].performClick()
        assertEquals(Uri.parse("https://lectory.example/news/1/"), opened())
        back()
        // Opening the list marks the news read, so after back neither dot is drawn.
        assertFalse(dot("Новости"))
        assertFalse(dot("Ещё"))
        // A new start without a connection: the cached list, read, with the error.
        harness.offline(true)
        start()
        tap("Ещё")
        assertFalse(dot("Ещё"))
        tap("Новости")
        see("Не удалось обновить новости. Попробуйте позже.")
        see("Конференция ГИ")
        harness.offline(false)
        // Back online with no news on the server, Обновить replaces the cached list with the
        // empty-state text.
        harness.stub.removeAllNews()
        tap("Обновить")
        see("Пока новостей нет.")
    }

    @Test
    fun messagesSentAndRepliesReadWithOlderPagesUnreadDotAndError() {
        harness.stub.removeAllNews() // no news dot on Ещё
        start()
        tap("Ещё")
        tap("Переписка с администратором")
        see("Сообщений пока нет")
        compose.onNode(hasSetTextAction()).performTextInput("Где найти записи интенсива?")
        compose.onNodeWithContentDescription("Отправить").performClick()
        val file = File(harness.app.noBackupFilesDir, "lectory_mailbox.json")
        // This waits for both the request count and the key file, because the key is read from
        // that file next.
        until { mailboxRequests() == 3 && file.isFile }
        val key = JSONObject(file.readText()).getString("key")
        assertEquals(1, harness.stub.mail(key).size)
        // Exactly one node means the message appears once in the thread and the input no longer
        // holds it.
        until { compose.onAllNodesWithText("Где найти записи интенсива?").fetchSemanticsNodes().size == 1 }
        assertFalse(harness.stub.mail(key)[0].admin)
        // The first page ends with Ответ 25 but lacks Ответ 1, so reaching it takes the
        // older-pages button.
        repeat(25) { harness.stub.addAdminReply(key, "Ответ ${it + 1}") }
        back()
        // Right after leaving, no poll has run yet, so no dot is drawn.
        assertFalse(dot("Переписка с администратором"))
        // Counting polls before the clock advances shows that a background poll, not the screen,
        // brought the replies.
        val polls = mailboxRequests()
        later { mailboxRequests() > polls }
        until { dot("Ещё") }
        assertTrue(dot("Переписка с администратором"))
        tap("Переписка с администратором")
        see("Ответ 25")
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        tap("Загрузить более ранние")
        see("Ответ 1")
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        see("Где найти записи интенсива?")
        harness.stub.fail("/api/lectory/mailbox/", 503)
        // The refresh on screen reports the 503 with its own message.
        compose.onNodeWithContentDescription("Обновить").performClick()
        see("Переписка временно недоступна.")
        back()
        // The failed refresh brings back no dot, because the replies were seen while the thread
        // was open.
        assertFalse(dot("Переписка с администратором"))
        assertFalse(dot("Ещё"))
    }

    // Lets the app's clock run on, a minute at a time, until the condition holds.
    private fun later(condition: () -> Boolean) =
        until { condition() || false.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)) } }

    /**
     * Counts every request to the mailbox path, polls and sends alike.
     */
    private fun mailboxRequests() = harness.stub.requests.count { it.path == "/api/lectory/mailbox/" }

    @Test
    fun aboutTextFromTheServerCachedWithPrivacyLink() {
        harness.offline(true)
        start()
        tap("Ещё")
        tap("О проекте")
        // The first visit is offline with nothing saved, so only the connection error is shown.
        see("Нет соединения с сервером")
        back()
        harness.offline(false)
        // Opening it again online fetches the text and saves it.
        tap("О проекте")
        see("Все материалы доступны бесплатно.")
        tap("Политика конфиденциальности")
        assertEquals(Uri.parse("https://lectory.example/privacy/"), opened())
        // A new start without a connection shows the saved text.
        harness.offline(true)
        start()
        tap("Ещё")
        tap("О проекте")
        see("Все материалы доступны бесплатно.")
    }

    @Test
    fun usageEventsQueuedSentAndAcknowledged() {
        start()
        val store = LocalStore(harness.app)
        // The start sends one session event, and the queue empties once the stub has taken it.
        until { harness.stub.activity.size == 1 && store.pendingActivity().isEmpty() }
        // A failed send keeps the event queued; the next ping, five minutes on, sends it.
        harness.stub.fail("/api/lectory/activity/", 503)
        // The second activity request gets the 503, so the active event stays queued.
        later { harness.stub.requests.count { it.path == "/api/lectory/activity/" } == 2 }
        assertEquals(listOf("active"), store.pendingActivity().map { it.getString("event") })
        later { store.pendingActivity().isEmpty() }
        // Each ping came with a refresh of the news.
        until { harness.stub.requests.count { it.path == "/api/lectory/news/" } == 3 }
        assertEquals(listOf("session", "active", "active"), harness.stub.activity.map { it["event"] })
        // All events carry one installation value.
        assertEquals(1, harness.stub.activity.map { it["installation"] }.toSet().size)
    }
}
