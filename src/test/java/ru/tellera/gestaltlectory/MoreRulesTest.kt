/*
 * Checks LectoryMailbox, parseNews and LocalStore's activity queue directly, with no screen,
 * against the harness's stub server and the app's storage. The mailbox test drives one mailbox
 * through failing sends and refreshes and then one good send. It reads the saved key from a file
 * to query the stub, and a second mailbox on the same app then picks up the reply. The news and
 * queue test feeds hand-written JSON and preferences, so its results rest only on the parsing and
 * pruning rules.
 */
package ru.tellera.gestaltlectory

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the Ещё tab's jobs: the mailbox against the stand-in, news items and the usage queue. */
@RunWith(AndroidJUnit4::class)
class MoreRulesTest {
    @get:Rule val harness = AppHarness()

    @Test
    fun mailboxReportsEachRefusalKeepsTheDraftAndPollsOnlyWithAKey() = runBlocking {
        val mailbox = LectoryMailbox(harness.app)
        mailbox.refresh(markRead = false, showErrors = false)
        // This holds only if a refresh before any send makes no request, since there is no key yet
        // to poll with.
        assertTrue(harness.stub.requests.isEmpty())
        mailbox.draft = "Вопрос"
        // Each triple holds a status, the error text it must produce, and whether the mailbox
        // marks itself unavailable. 404, 405 and 503 set unavailable; 429 and 500 do not. The
        // draft survives every one.
        listOf(
            Triple(404, "Переписка ещё не подключена на сайте.", true),
            Triple(405, "Переписка ещё не подключена на сайте.", true),
            Triple(503, "Переписка временно недоступна.", true),
            Triple(429, "Слишком много сообщений. Попробуйте позже.", false),
            Triple(500, "Не удалось подтвердить отправку. Нажмите «Отправить» ещё раз.", false),
        ).forEach { (status, text, unavailable) ->
            harness.stub.fail("/api/lectory/mailbox/", status)
            mailbox.send()
            // Putting the status in the same list makes a failure message show which status went
            // wrong.
            assertEquals(listOf(status, text, unavailable, "Вопрос"), listOf(status, mailbox.error, mailbox.unavailable, mailbox.draft))
        }
        // A quiet poll that fails leaves the message; a refresh on screen reports its own.
        harness.stub.fail("/api/lectory/mailbox/", 503)
        // With showErrors false, this 503 leaves the last send's message in place.
        mailbox.refresh(markRead = false, showErrors = false)
        assertEquals("Не удалось подтвердить отправку. Нажмите «Отправить» ещё раз.", mailbox.error)
        harness.stub.fail("/api/lectory/mailbox/", 500)
        mailbox.refresh(markRead = true, showErrors = true)
        assertEquals("Не удалось загрузить переписку.", mailbox.error)
        // The 500 set above was used by the refresh, so this send goes through, and success clears
        // the error and the draft and resets unavailable.
        mailbox.send()
        assertEquals(listOf("", "", false), listOf(mailbox.error, mailbox.draft, mailbox.unavailable))
        val key = JSONObject(File(harness.app.noBackupFilesDir, "lectory_mailbox.json").readText()).getString("key")
        assertEquals(listOf("Вопрос"), harness.stub.mail(key).map { it.body })
        // The key outlives the app: a new start polls the status and sees the reply as unread.
        harness.stub.addAdminReply(key, "Ответ")
        // A fresh instance holds nothing in memory, so the key it polls with can only come from
        // the no-backup file.
        val again = LectoryMailbox(harness.app)
        again.refresh(markRead = false, showErrors = false)
        assertTrue(again.unread)
        // Only a refresh with markRead true clears unread.
        again.refresh(markRead = true, showErrors = false)
        assertFalse(again.unread)
        assertEquals(listOf("Вопрос", "Ответ"), again.messages.map { it.body })
    }

    @Test
    fun newsItemsNeedAPositiveIdAndTheUsageQueueKeepsTheNewest200UnexpiredEvents() {
        // Items with id 0 or with no id are dropped, so only id 2 is kept.
        assertEquals(listOf(2), parseNews("""[{"id":0,"title":"a"},{"title":"b"},{"id":2,"title":"c"}]""").map { it.id })
        // Broken JSON yields an empty list rather than an exception.
        assertEquals(emptyList<AppNews>(), parseNews("{"))
        val store = LocalStore(harness.app)
        // Ninety days back in epoch seconds: 90 × 86400 = 7,776,000 s before now, which
        // pendingActivity treats as expired.
        val old = System.currentTimeMillis() / 1000 - 90L * 86400
        harness.app.getSharedPreferences("lectory", Context.MODE_PRIVATE).edit().putString(
            "pending_activity", JSONArray().put(JSONObject().put("event_id", "old").put("event", "session").put("timestamp", old)).toString(),
        ).commit()
        assertEquals(emptyList<String>(), store.pendingActivity().map { it.getString("event_id") })
        // This queues 201 events with lecture ids 0 to 200. The cap of 200 drops the oldest, id 0,
        // so ids 1..200 remain in order.
        repeat(201) { store.queueActivity("active", it) }
        assertEquals((1..200).toList(), store.pendingActivity().map { it.getInt("lecture_id") })
    }
}
