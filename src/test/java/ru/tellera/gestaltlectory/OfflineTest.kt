/*
 * Exercises lecture downloads through WorkManager, with androidx.work instrumented by Robolectric,
 * as well as the offline list screen, the migration of older saved data at start, and
 * AudioTransfer's resumable fetch. until polls up to 100 times, each time idling the harness for
 * 200 ms and then Compose. On failure it reports the screen texts, the download preferences, the
 * audio range headers and the files in the offline folder. Files land in filesDir/offline_lectures
 * as <id>.part while running and <id>.mp3 when done, and the stub's hold, truncate and fail calls
 * shape each audio response.
 */
package ru.tellera.gestaltlectory

import androidx.compose.ui.test.*
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.util.AtomicFile
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Jobs E1–E2: downloads through WorkManager and the offline list. */
@RunWith(AndroidJUnit4::class)
@org.robolectric.annotation.Config(instrumentedPackages = ["androidx.work"])
@OptIn(ExperimentalTestApi::class)
class OfflineTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)
    /**
     * A getter, so the folder follows the app instance the harness sets up for each test.
     */
    private val dir get() = File(harness.app.filesDir, "offline_lectures")

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        // Scrolling is attempted and its failure ignored, for nodes that cannot be scrolled to;
        // idling 300 ms afterwards lets the click's work begin.
        compose.onNodeWithText(text, substring = true).apply { runCatching { performScrollTo() } }.performClick()
        harness.idle(300)
        compose.waitForIdle()
    }

    private fun until(condition: () -> Boolean) {
        repeat(100) { if (condition()) return else harness.idle(200).also { compose.waitForIdle() } }
        error("not reached ${compose.screenTexts()} ${harness.app.getSharedPreferences("lectory_downloads", 0).all} ${audioRequests().map { it.headers["range"] }} ${dir.list()?.toList()}")
    }

    /**
     * The request list is read under its own monitor while the stub may be adding to it.
     */
    private fun audioRequests() = harness.stub.requests.let { synchronized(it) { it.filter { request -> request.path.startsWith("/media/audio/") } } }

    private fun open(title: String) {
        harness.launch()
        compose.waitForText("Контакт и граница контакта")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        compose.onNodeWithText(title).performClick()
        compose.waitForText("Скачать")
    }

    @Test fun lectureIsDownloadedFromItsPage() {
        open("Феноменологический метод")
        // Holds the next audio response so the download stays in progress while it is checked and
        // cancelled.
        val held = harness.stub.holdNextAudio(100_000)
        tap("Скачать")
        until { compose.screenTexts().any { Regex("""Загрузка \d+%""").matches(it) } }
        assertTrue(File(dir, "3.part").length() > 0)
        tap("Отменить загрузку")
        // The hold is released only after the cancel, which must by then have removed the partial
        // file.
        held.countDown()
        assertTrue(shows("Скачать") && !File(dir, "3.part").exists())
        // The next body is cut short, so the job waits to retry; idling 31 s passes the retry
        // delay, and the resumed request asks from byte 50000.
        harness.stub.truncateNextAudio(50_000)
        tap("Скачать")
        until { shows("Ожидает повторной загрузки") }
        harness.idle(31_000)
        until { shows("Удалить офлайн-копию") }
        val resumed = audioRequests().last().headers
        assertEquals("bytes=50000-", resumed["range"])
        // The expected If-Range value is the first 16 hex digits of the SHA-256 of lecture 3's
        // audio, in quotes.
        val etag = MessageDigest.getInstance("SHA-256").digest(harness.stub.audioBytes(3)).joinToString("") { "%02x".format(it) }.take(16)
        assertEquals("\"$etag\"", resumed["if-range"])
        assertArrayEquals(harness.stub.audioBytes(3), File(dir, "3.mp3").readBytes())
        // The saved text must begin with the first 40 characters of the catalog article.
        assertTrue(OfflineLibrary(harness.app).text(3).startsWith(harness.stub.lectures.first { it.getInt("id") == 3 }.getString("article").take(40)))
    }

    @Test fun offlineListOpensPlaysReadsAndDeletes() {
        open("Цикл опыта в гештальт-терапии")
        tap("Скачать")
        until { shows("Удалить офлайн-копию") }
        tap("Моё")
        tap("Оффлайн")
        compose.waitForText("Скачанные лекции")
        assertTrue(shows("Цикл опыта в гештальт-терапии"))
        harness.offline(true)
        tap("Открыть")
        tap("Слушать")
        // Playing offline to the end sets finished_2 in the positions preferences, which shows
        // that the local file played.
        until { harness.app.getSharedPreferences("lectory_positions", 0).getBoolean("finished_2", false) }
        tap("Читать")
        compose.waitUntil(5000) { compose.onAllNodesWithTag("reader-text").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(shows(harness.stub.lectures.first { it.getInt("id") == 2 }.getString("article").take(30)))
        // Two backs leave the reader and then the lecture page.
        androidx.test.espresso.Espresso.pressBack()
        androidx.test.espresso.Espresso.pressBack()
        tap("Удалить")
        assertTrue(shows("Здесь будут лекции, сохраненные") && dir.list().isNullOrEmpty())
    }

    @Test fun startMovesOldTextsAndRestoresTheQueue() {
        // Builds the older layout: an mp3 with metadata under offline_meta_5, and a record for 6
        // in Running state in lectory_downloads.
        dir.mkdirs()
        File(dir, "5.mp3").writeBytes(harness.stub.audioBytes(5)!!)
        val legacy = org.json.JSONObject().put("id", 5).put("title", "Здесь и сейчас: работа с настоящим").put("authors", org.json.JSONArray())
            .put("article_text", "Старый текст.").put("audio_path", File(dir, "5.mp3").path).put("audio_url", "x")
        harness.app.getSharedPreferences("lectory", 0).edit().putString("offline_meta_5", legacy.toString()).commit()
        val job = DownloadJob(6, java.util.UUID.randomUUID(), "Прерывания контакта: интроекция", DownloadState.Running, 40)
        harness.app.getSharedPreferences("lectory_downloads", 0).edit().putString("6", job.json()).commit()
        harness.launch()
        compose.waitForText("Контакт и граница контакта")
        // Lecture 6 is fetched again from the restored record.
        until { OfflineLibrary(harness.app).lecture(6) != null }
        val library = OfflineLibrary(harness.app)
        assertEquals(listOf(6, 5), library.list().map { it.id })
        assertEquals("Старый текст.", library.text(5))
        // Finished jobs leave no records behind.
        assertTrue(harness.app.getSharedPreferences("lectory_downloads", 0).all.isEmpty())
    }

    @Test fun serverErrorsFailOrRetryAsTheirCodeSays() {
        val downloads = OfflineDownloads(harness.app)
        // A 404 fails outright: one request and no partial file left.
        harness.stub.fail("/media/audio/", 404)
        runBlocking { downloads.enqueue(4, "Незавершённые гештальты") }
        until { downloads.get(4)?.state == DownloadState.Failed }
        assertTrue(!downloads.library.partial(4).exists() && audioRequests().size == 1)
        // A 503 is retried after the delay, so lecture 4 makes three audio requests in all and its
        // record is removed once the file is saved.
        harness.stub.fail("/media/audio/", 503)
        runBlocking { downloads.enqueue(4, "Незавершённые гештальты") }
        until { downloads.get(4)?.state == DownloadState.Retry }
        harness.idle(31_000)
        until { downloads.library.lecture(4) != null }
        assertTrue(downloads.get(4) == null && audioRequests().size == 3)
    }

    @Test fun transferStartsOverWhenTheServerCannotResume() {
        val part = File(harness.app.cacheDir, "1.part")
        val resume = AtomicFile(File(harness.app.cacheDir, "1.resume"))
        // Calls AudioTransfer directly on files in cacheDir, passing a lambda that always answers
        // true and a callback that does nothing.
        val fetch = { runBlocking { AudioTransfer().download(URL("https://lectory.example/media/audio/1.wav"), part, resume, { true }) {} } }
        // A validator the server no longer has: a whole new body.
        part.writeBytes(ByteArray(1000))
        // The stub does not match this validator, so the range request gets the whole body
        // instead.
        writeAtomic(resume, "\"0000000000000000\"")
        fetch()
        assertArrayEquals(harness.stub.audioBytes(1), part.readBytes())
        // A complete partial asks past the end: 416, then the whole body again.
        fetch()
        assertArrayEquals(harness.stub.audioBytes(1), part.readBytes())
        // The requests are a range from the old 1000-byte partial, a range from the full length
        // that ends in 416, and a plain request.
        assertEquals(listOf("bytes=1000-", "bytes=${part.length()}-", null), audioRequests().map { it.headers["range"] })
    }
}
