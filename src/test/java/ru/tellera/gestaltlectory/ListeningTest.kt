/*
 * Tests listening end to end: the mini and full players, seeking, speed, bookmarks, the sleep
 * timer, collection queues, offline playback, saved positions, the history screen and the one-time
 * move of old positions. The harness drives time. play advances it by a given number of
 * milliseconds and then lets Compose settle, and until polls a condition between such steps.
 * Results are read straight from the "lectory_positions" preferences, where progress_<id> holds
 * milliseconds and finished_<id> a flag. Listing media3 as an instrumented package lets the
 * ClockAudioTrack shadow apply inside media3's own code.
 */
package ru.tellera.gestaltlectory

import android.content.ComponentName
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Jobs D1–D6: listening through PlaybackService, with audio played as the clock goes on. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3"])
@OptIn(ExperimentalTestApi::class)
class ListeningTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)
    /**
     * Fetched anew on each access, so every read sees the latest writes.
     */
    private val positions get() = harness.app.getSharedPreferences("lectory_positions", 0)

    private fun play(millis: Long) {
        // Advances the harness clock first, then waits for Compose to settle.
        harness.idle(millis)
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        // Matches by substring. A scroll is attempted and its failure ignored, for nodes that
        // aren't in a scrollable list.
        compose.onNodeWithText(text, substring = true).apply { runCatching { performScrollTo() } }.performClick()
        play(300)
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // Opens the lecture from the catalog and, once its page has the full lecture (its view is
    // tracked then), listens.
    private fun listen(id: Int, title: String, launch: Boolean = true) {
        if (launch) harness.launch()
        compose.waitForText("Контакт и граница контакта")
        // The resume card also contains the title, so it is excluded to hit the catalog card.
        val card = hasText(title) and !hasText("Продолжить с", substring = true)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(card)
        compose.onNode(card).performClick()
        // Waits until the stub has recorded a view of this lecture. Its list is read under its own
        // lock because the stub writes to it.
        until { harness.stub.tracks.let { synchronized(it) { it.any { track -> track.first == id } } } }
        compose.onNodeWithText("Слушать").performScrollTo().performClick()
    }

    private fun requested(path: String) = harness.stub.requests.let { synchronized(it) { it.any { request -> request.path.startsWith(path) } } }

    private fun until(condition: () -> Boolean) {
        // Up to 100 checks 200 ms apart, about 20 s of test time, then the test fails.
        repeat(100) { if (condition()) return else play(200) }
        error("not reached")
    }

    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    private fun pauseShown() = described("Пауза")

    @Test fun slimPlayerPlaysPausesOpensAndIsSwipedAway() {
        listen(2, "Цикл опыта в гештальт-терапии")
        compose.onNodeWithText("2. Цикл опыта в гештальт-терапии Смирнова Анна").assertExists()
        // Paused at once, while it (mostly) still buffers.
        compose.onNodeWithContentDescription("Пауза").performClick()
        play(2000)
        // Paused right away: at most 300 ms is saved, yet the audio file was requested.
        assertTrue("${positions.all}", !pauseShown() && progress(2) in 0..300 && requested("/media/audio/2.wav"))
        compose.onNodeWithContentDescription("Продолжить").performClick()
        until { progress(2) > 0 }
        play(1500)
        compose.onNodeWithContentDescription("Пауза").performClick()
        play(1000)
        val paused = progress(2)
        play(2000)
        // While paused, 2 more seconds must leave the saved position exactly as it was.
        assertTrue("$paused ${positions.all}", !pauseShown() && paused > 1000 && progress(2) == paused)
        compose.onNodeWithContentDescription("Продолжить").performClick()
        play(1000)
        assertTrue(pauseShown())
        // Tapping the mini player opens the full player.
        compose.onNodeWithText("2. Цикл опыта в гештальт-терапии Смирнова Анна").performClick()
        play(200)
        compose.onNodeWithText("Плеер").assertExists()
        compose.onNodeWithContentDescription("Назад").performClick()
        play(200)
        // Swiping the mini player left removes it and saves the position reached since resuming.
        compose.onNodeWithText("2. Цикл опыта", substring = true).performTouchInput { swipeLeft() }
        play(500)
        assertTrue("${positions.all}", !shows("2. Цикл опыта") && progress(2) > paused)
    }

    // The shell's player let go (the screen closed) before its controller connected.
    @Test fun playerReleasedBeforeItConnectsPlaysNothing() {
        // Lecture 2 is fetched straight from the stub server.
        val lecture = runBlocking { ApiClient().lecture(2) }
        // Released right after play, before its controller connects.
        AudioPlayer(harness.app, LocalStore(harness.app)).apply { play(lecture); release() }
        harness.idle(2000)
        // No audio is requested and no service connection stays bound.
        assertTrue(!requested("/media/audio/") && shadowOf(harness.app).boundServiceConnections.isEmpty())
    }

    private fun openPlayer(title: String) {
        compose.onNodeWithText(title, substring = true).performClick()
        play(300)
    }

    /**
     * Returns -1 when no position is stored.
     */
    private fun progress(id: Int) = positions.getInt("progress_$id", -1)

    private fun jump(minutes: Long) {
        // Moves the system clock by whole minutes, which lets sleep timers fall due without
        // playing that long.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes))
        play(300)
    }

    @Test fun fullPlayerSeeksSkipsSpeedsMarksStopsAndLeads() {
        listen(3, "Феноменологический метод")
        until { progress(3) > 0 }
        openPlayer("3. Феноменологический метод")
        tap("1×")
        tap("2×")
        val start = progress(3)
        play(3000)
        // At 2× speed, 3 s of play adds about 6 s, and the range allows slack on both sides.
        assertTrue("$start ${positions.all}", progress(3) - start in 4500..8000)
        compose.onNodeWithContentDescription("Пауза").performClick()
        compose.onNodeWithContentDescription("Место в лекции").performSemanticsAction(SemanticsActions.SetProgress) { it(4000f) }
        play(500)
        // Seeking to 4000 ms while paused saves exactly that value.
        assertTrue(shows("0:04") && progress(3) == 4000)
        tap("+30")
        // +30 from 0:04 lands at 0:12, so the skip stops at the lecture's end.
        assertTrue(shows("0:12") && progress(3) in 11000..12000)
        tap("-15")
        // -15 from there stops at 0:00.
        assertTrue(shows("0:00") && progress(3) == 0)
        compose.onNodeWithContentDescription("Место в лекции").performSemanticsAction(SemanticsActions.SetProgress) { it(7000f) }
        play(500)
        compose.onNodeWithContentDescription("Добавить закладку").performClick()
        // The bookmark is an audio one at the 7000 ms seek position.
        val mark = PersonalLibrary(harness.app.getSharedPreferences("lectory", 0)).bookmarks().single()
        assertTrue(mark.audio && mark.lectureId == 3 && mark.position == 7000)
        tap("Текст лекции")
        compose.waitUntil(5000) { compose.onAllNodesWithTag("reader-text").fetchSemanticsNodes().isNotEmpty() }
        androidx.test.espresso.Espresso.pressBack()
        compose.onNodeWithContentDescription("Действия плеера").performClick()
        tap("К лекции")
        compose.onNodeWithText("Лекция №3").assertExists()
        androidx.test.espresso.Espresso.pressBack()
        compose.onNodeWithContentDescription("Действия плеера").performClick()
        tap("Остановить")
        // Stopping closes both players and keeps the last position.
        assertTrue(!shows("Плеер") && !shows("3. Феноменологический") && progress(3) == 7000)
    }

    @Test fun sleepTimerStopsWhenDue() {
        // A 60 s lecture, so its last seconds can be reached by seeking.
        harness.stub.addLecture(org.json.JSONObject().put("id", 20).put("title", "Долгая лекция").put("duration_seconds", 60))
        listen(20, "Долгая лекция")
        until { progress(20) > 0 }
        openPlayer("20. Долгая лекция")
        tap("Таймер сна")
        tap("30 минут")
        until { shows("Таймер · 30:00") }
        play(1000)
        // The countdown has begun: 29:5x after one second.
        assertTrue(shows("Таймер · 29:5"))
        tap("Таймер · 29:5")
        tap("Отключить")
        // With the timer switched off, a 30-minute jump leaves playback running.
        jump(30)
        assertTrue(shows("Таймер сна") && pauseShown())
        tap("Таймер сна")
        tap("15 минут")
        jump(15)
        // A 15-minute timer pauses when due, resets its label and doesn't mark the lecture
        // finished.
        assertTrue("${positions.all}", shows("Таймер сна") && !pauseShown() && !positions.contains("finished_20"))
        // 57 s of 60, so the lecture ends within seconds of playing.
        compose.onNodeWithContentDescription("Место в лекции").performSemanticsAction(SemanticsActions.SetProgress) { it(57000f) }
        tap("Таймер сна")
        tap("До конца лекции")
        compose.onNodeWithContentDescription("Слушать").performClick()
        until { !pauseShown() }
        // The end-of-lecture timer stops at the end, the lecture counts as finished, and the label
        // is reset.
        assertTrue("${positions.all}", shows("Таймер сна") && positions.getBoolean("finished_20", false))
    }

    @Test fun collectionPlaysAsAQueue() {
        PersonalLibrary(harness.app.getSharedPreferences("lectory", 0)).saveCollection(LectureCollection(name = "Вечер", lectures = listOf(4, 13, 1)))
        harness.launch()
        compose.waitForText("Контакт и граница контакта")
        tap("Моё")
        tap("Подборки")
        tap("Вечер")
        tap("Слушать подборку")
        until { shows("4. Незавершённые гештальты") }
        openPlayer("4. Незавершённые гештальты")
        assertTrue(shows("Очередь · 1/3"))
        // Lecture 4 plays to its end, which marks it finished and moves the queue on to 13.
        until { shows("Очередь · 2/3") }
        assertTrue(positions.getBoolean("finished_4", false) && shows("Тело в гештальт-терапии"))
        // A second controller connected to PlaybackService, the way another client would connect.
        val other = MediaController.Builder(harness.app, SessionToken(harness.app, ComponentName(harness.app, PlaybackService::class.java))).buildAsync()
        play(300)
        // The custom command skips from 13 to 1, the last lecture in the queue.
        other.get().sendCustomCommand(nextLectureCommand, Bundle.EMPTY)
        play(1000)
        // On the last item no next button is shown.
        assertTrue(shows("Очередь · 3/3") && !described("Следующая"))
        assertNotNull(other.get().currentMediaItem!!.mediaMetadata.artworkData)
        tap("Очередь · 3/3")
        // Queue rows read "position. id. title and lecturers", and the regex picks them out of all
        // screen texts.
        val rows = compose.screenTexts().filter { Regex("""\d\. \d+\. .*""").matches(it) }
        assertEquals(listOf("1. 4. Незавершённые гештальты Волкова Мария, Петров Иван", "2. 13. Тело в гештальт-терапии Кузнецов Олег", "3. 1. Контакт и граница контакта Петров Иван"), rows)
        // Picking the first row goes back to 1/3.
        compose.onNodeWithTag("queue-item-0").performClick()
        play(500)
        assertTrue(shows("Очередь · 1/3"))
        compose.onNodeWithContentDescription("Следующая").performClick()
        play(500)
        assertTrue(shows("Очередь · 2/3"))
        MediaController.releaseFuture(other)
        // The audio of every queued lecture was fetched.
        assertTrue(listOf(4, 13, 1).all { requested("/media/audio/$it.wav") })
    }

    @Test fun offlineCollectionPlaysTheDownloadThenShowsTheOtherFailed() {
        listOf(43, 41).forEach { harness.stub.addLecture(org.json.JSONObject().put("id", it).put("title", "Дорога $it")) }
        // Only 43 is downloaded before the app goes offline.
        harness.download(43)
        PersonalLibrary(harness.app.getSharedPreferences("lectory", 0)).saveCollection(LectureCollection(name = "Дорожный набор", lectures = listOf(43, 41)))
        harness.launch()
        compose.waitForText("Контакт и граница контакта")
        harness.offline(true)
        tap("Моё")
        tap("Подборки")
        tap("Дорожный набор")
        tap("Слушать подборку")
        until { progress(43) > 0 }
        openPlayer("43. Дорога 43")
        until { shows("Аудиозапись недоступна") }
        // 43 played to its end from the download, never from the network. The queue then moved to
        // 41, which fails offline and offers a retry.
        assertTrue("${positions.all}", shows("Повторить") && shows("Очередь · 2/2") && positions.getBoolean("finished_43", false) && !requested("/media/audio/43"))
    }

    @Test fun positionsAreSavedFinishedAndResumed() {
        listen(3, "Феноменологический метод")
        until { progress(3) > 0 }
        play(3000)
        assertTrue(progress(3) > 2000)
        // Swiping the player away stops playback and saves the position.
        compose.onNodeWithText("3. Феноменологический", substring = true).performTouchInput { swipeLeft() }
        play(300)
        val stopped = progress(3)
        // Cleared so that listen waits for a fresh view of lecture 3.
        harness.stub.tracks.clear()
        harness.launch()
        // The catalog offers to resume at the saved time, formatted by formatTime.
        compose.waitForText("Продолжить с ${formatTime(stopped)}")
        listen(3, "Феноменологический метод", launch = false)
        play(1000)
        // Resumed close to where it stopped, not from the start.
        assertTrue("$stopped ${positions.all}", progress(3) in stopped..stopped + 2500)
        until { positions.getBoolean("finished_3", false) }
        // Paused and swiped away at its end, it stays finished and is heard again from its start.
        compose.onNodeWithContentDescription("Пауза").performClick()
        play(300)
        compose.onNodeWithText("3. Феноменологический", substring = true).performTouchInput { swipeLeft() }
        play(300)
        // The finished lecture's progress key is removed, so the next play starts over.
        assertTrue("${positions.all}", !positions.contains("progress_3"))
        tap("Слушать")
        until { progress(3) in 1..6000 }
    }

    @Test fun historyListsStartedLecturesNewestFirst() {
        LocalStore(harness.app).run {
            // Saves, in order: positions for 3, a reader scroll for 5, positions for 1 and 2, then
            // 2 is marked finished.
            saveProgress(3, 6000, 12000)
            saveReaderScroll(5, 100, 1000)
            saveProgress(1, 1000, 5000)
            saveProgress(2, 8000, 8000)
            markFinished(2)
        }
        harness.launch()
        compose.waitForText("Контакт и граница контакта")
        tap("Моё")
        tap("История")
        compose.waitForText("Архив прослушивания")
        val titles = compose.screenTexts().filter { it in listOf("Цикл опыта в гештальт-терапии", "Контакт и граница контакта", "Феноменологический метод", "Здесь и сейчас: работа с настоящим") }
        // Newest first gives 2, 1, 3. Lecture 5, which has only a reader scroll, is in the filter
        // but must not appear.
        assertEquals(listOf("Цикл опыта в гештальт-терапии", "Контакт и граница контакта", "Феноменологический метод"), titles)
        val bars = compose.onAllNodesWithContentDescription("Прослушано", useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.ProgressBarRangeInfo].current }
        // Finished lecture 2 is full, lecture 1 is 1000/5000 = 0.2, and lecture 3 is 6000/12000 =
        // 0.5.
        assertEquals(listOf(1f, 0.2f, 0.5f), bars)
    }

    @Test fun oldPositionsMoveOnceIntoThePositionsStore() {
        val legacy = harness.app.getSharedPreferences("lectory", 0)
        positions.edit().putInt("progress_7", 9000).commit()
        // Legacy data holds a valid progress and finish for 7, a non-integer value for 8, and a
        // key with a leading zero.
        legacy.edit().putInt("progress_7", 5000).putBoolean("finished_7", true).putString("progress_8", "x").putInt("progress_08", 1).commit()
        LecturePositions.open(harness.app)
        // The new store's 9000 wins over the legacy 5000, and finished_7 moves across.
        assertEquals(mapOf("progress_7" to 9000, "finished_7" to true), positions.all)
        // Moved keys leave the legacy store, the invalid ones stay, and a marker key is added.
        assertEquals(setOf("progress_8", "progress_08", "positions_migrated_v1"), legacy.all.keys)
        legacy.edit().putInt("progress_9", 1).commit()
        LecturePositions.open(harness.app)
        // With the marker present, a later open moves nothing.
        assertTrue(!positions.contains("progress_9"))
    }
}
