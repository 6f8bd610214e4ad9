/*
 * Persists the app's local state: a news cache and read ids, a queue of activity events waiting to
 * be sent, favorites, recent history, reading and listening positions, offline lecture metadata
 * and app settings. Most of it sits in the private "lectory" preferences as strings, comma lists
 * or JSON. Positions go to the separate store opened by LecturePositions, and offline audio goes
 * to a folder in app storage. An offline lecture counts only while both its metadata entry and its
 * audio file exist.
 */
package ru.tellera.gestaltlectory

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(private val context: Context) {
    /**
     * Main store for everything except positions; string sets and comma-joined strings hold the
     * collections of ids.
     */
    private val prefs = context.getSharedPreferences("lectory", Context.MODE_PRIVATE)
    // Listening and reading positions live in the store that PersonalLibrary exports.
    private val positions = LecturePositions.open(context)
    private val offlineDir = File(context.filesDir, "offline_lectures").apply { mkdirs() }

    fun newsCache(): String = prefs.getString("app_news", "[]") ?: "[]"

    fun saveNewsCache(raw: String) {
        prefs.edit().putString("app_news", raw).apply()
    }

    /**
     * Entries that do not parse as numbers are skipped.
     */
    fun newsReadIds(): Set<Int> = (prefs.getStringSet("news_read_ids", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()

    /**
     * Replaces the stored set rather than adding to it, so callers pass the full set of read ids.
     */
    fun markNewsRead(ids: Set<Int>) {
        prefs.edit().putStringSet("news_read_ids", ids.map { it.toString() }.toSet()).apply()
    }

    @Synchronized
    fun queueActivity(type: String, lectureId: Int = 0) {
        // Reading, appending and writing happen under the instance lock that pendingActivity and
        // acknowledgeActivity also take, so concurrent calls on one store do not lose events.
        val items = pendingActivity().toMutableList()
        items += JSONObject()
            .put("event_id", UUID.randomUUID().toString())
            .put("event", type)
            .put("version", "1.1.0")
            .put("lecture_id", lectureId)
            .put("timestamp", System.currentTimeMillis() / 1000)
        // Only the newest 200 events are kept, so a 201st event pushes out the oldest; expired
        // events were already dropped when pendingActivity was read above.
        prefs.edit().putString("pending_activity", JSONArray(items.takeLast(200)).toString()).apply()
    }

    @Synchronized
    fun pendingActivity(): List<JSONObject> = runCatching {
        val array = JSONArray(prefs.getString("pending_activity", "[]"))
        // Events older than 89 days are dropped
        val cutoff = System.currentTimeMillis() / 1000 - 89L * 86400L
        List(array.length()) { array.getJSONObject(it) }
            .filter { it.optLong("timestamp") >= cutoff }
    }.getOrDefault(emptyList())

    @Synchronized
    fun acknowledgeActivity(id: String) {
        // Rewriting from pendingActivity also drops expired events; an unknown id changes nothing
        // else.
        val remaining = pendingActivity().filterNot { it.optString("event_id") == id }
        prefs.edit().putString("pending_activity", JSONArray(remaining).toString()).apply()
    }

    fun favorites(): Set<Int> = (prefs.getStringSet("favorites", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()

    fun toggleFavorite(id: Int): Boolean {
        val next = favorites().toMutableSet()
        // Returns true when the id was added and false when it was removed.
        val added = if (next.contains(id)) next.remove(id).let { false } else next.add(id).let { true }
        prefs.edit().putStringSet("favorites", next.map(Int::toString).toSet()).apply()
        return added
    }

    /**
     * Milliseconds; 0 when nothing was saved or after markFinished removed it.
     */
    fun progress(id: Int): Int = positions.getInt("progress_$id", 0)

    fun duration(id: Int): Int = positions.getInt("duration_$id", 0)

    fun finished(id: Int): Boolean = positions.getBoolean("finished_$id", false)

    /**
     * The lecture was heard to its end: it counts as finished and starts again from the beginning.
     */
    fun markFinished(id: Int) {
        if (id > 0) positions.edit().putBoolean("finished_$id", true).remove("progress_$id").apply()
    }

    /**
     * Writes into the caller's editor of the main store. History is most recent first, has no
     * duplicates and is capped at 100 ids.
     */
    private fun touchHistory(editor: SharedPreferences.Editor, id: Int) {
        if (id <= 0) return
        val next = history().toMutableList()
        next.remove(id)
        next.add(0, id)
        editor.putString("history", next.take(100).joinToString(","))
    }

    fun rememberLecture(id: Int) {
        if (id <= 0) return
        val editor = prefs.edit()
        touchHistory(editor, id)
        editor.apply()
    }

    fun appStatsSessionId(): String {
        // A blank or missing value counts as absent, so the id is created once and reused on later
        // calls.
        prefs.getString("app_stats_session_id", "")?.takeIf(String::isNotBlank)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("app_stats_session_id", id).apply()
        return id
    }

    fun saveProgress(id: Int, millis: Int, durationMillis: Int = 0) {
        if (id <= 0) return
        // Positions and history live in different stores, so this editor and the one in
        // rememberLecture commit separately.
        val editor = positions.edit().putInt("progress_$id", millis)
        rememberLecture(id)
        // A zero or negative duration keeps whatever duration was saved before.
        if (durationMillis > 0) editor.putInt("duration_$id", durationMillis)
        editor.apply()
    }

    fun readerScroll(id: Int): Int = positions.getInt("reader_scroll_$id", 0)

    fun readerPercent(id: Int): Int {
        val maxScroll = positions.getInt("reader_scroll_max_$id", 0)
        if (maxScroll <= 0) return 0
        // Example: scroll 450 of max 900 gives 50; scroll 1200 of max 900 is clamped to 900 and
        // gives 100.
        val scroll = readerScroll(id).coerceIn(0, maxScroll)
        return ((scroll * 100f) / maxScroll).toInt().coerceIn(0, 100)
    }

    fun saveReaderScroll(id: Int, value: Int, maxValue: Int) {
        if (id <= 0) return
        positions.edit()
            .putInt("reader_scroll_$id", value.coerceAtLeast(0))
            .putInt("reader_scroll_max_$id", maxValue.coerceAtLeast(0))
            .apply()
        // History is updated only when there is some scroll position or scroll range, not for an
        // all-zero save.
        if (value > 0 || maxValue > 0) rememberLecture(id)
    }

    /**
     * Parses the comma list that touchHistory writes; an empty string yields an empty list.
     */
    fun history(): List<Int> = prefs.getString("history", "").orEmpty()
        .split(",")
        .mapNotNull { it.toIntOrNull() }
        .distinct()

    fun offlineAudioFile(id: Int): File = File(offlineDir, "$id.mp3")

    fun offlineIds(): List<Int> = prefs.getString("offline_ids", "").orEmpty()
        .split(",")
        .mapNotNull { it.toIntOrNull() }
        .distinct()

    fun isOffline(id: Int): Boolean = offlineLecture(id) != null

    fun offlineLectures(): List<OfflineLecture> = offlineIds().mapNotNull { offlineLecture(it) }

    /**
     * Returns null when the metadata is missing or blank, when its audio_path is empty or no
     * longer exists on disk, or when the JSON fails to parse.
     */
    fun offlineLecture(id: Int): OfflineLecture? {
        val raw = prefs.getString("offline_meta_$id", "").orEmpty()
        if (raw.isBlank()) return null
        return runCatching {
            val data = JSONObject(raw)
            val path = data.optString("audio_path")
            // This return leaves offlineLecture itself, because runCatching is inline.
            if (path.isBlank() || !File(path).exists()) return null
            val jsonAuthors = data.optJSONArray("authors") ?: JSONArray()
            OfflineLecture(
                id = data.optInt("id"),
                title = data.optString("title"),
                authors = List(jsonAuthors.length()) { index -> jsonAuthors.optString(index) }.filter(String::isNotBlank),
                event = data.optString("event"),
                location = data.optString("location"),
                year = if (data.isNull("year")) null else data.optInt("year"),
                summary = data.optString("summary"),
                sourceUrl = data.optString("source_url"),
                hasArticle = data.optBoolean("has_article", false),
                originalAudioUrl = data.optString("audio_url"),
                audioPath = path,
                articleText = data.optString("article_text"),
                downloadedAt = data.optLong("downloaded_at", 0L),
            )
        }.getOrNull()
    }

    fun saveOfflineLecture(lecture: Lecture, audioFile: File) {
        if (lecture.id <= 0) return
        val metadata = JSONObject()
            .put("id", lecture.id)
            .put("title", lecture.title)
            .put("authors", JSONArray(lecture.authors))
            .put("event", lecture.event)
            .put("location", lecture.location)
            .put("year", lecture.year ?: JSONObject.NULL)
            .put("summary", lecture.summary)
            .put("source_url", lecture.sourceUrl)
            .put("has_article", lecture.hasArticle || lecture.articleText.isNotBlank())
            .put("audio_url", lecture.audioUrl)
            .put("audio_path", audioFile.absolutePath)
            .put("article_text", lecture.articleText)
            .put("downloaded_at", System.currentTimeMillis())
        val next = offlineIds().toMutableList()
        next.remove(lecture.id)
        // Saving an id again moves it to the front; the list keeps at most 200 ids.
        next.add(0, lecture.id)
        prefs.edit()
            .putString("offline_meta_${lecture.id}", metadata.toString())
            .putString("offline_ids", next.take(200).joinToString(","))
            .apply()
    }

    fun deleteOfflineLecture(id: Int) {
        // The audio file is deleted only while offlineLecture still resolves, that is, while the
        // metadata parses and the file exists.
        offlineLecture(id)?.audioPath?.let { File(it).delete() }
        val next = offlineIds().toMutableList()
        next.remove(id)
        prefs.edit()
            .remove("offline_meta_$id")
            .putString("offline_ids", next.joinToString(","))
            .apply()
    }

    /**
     * Prefers the HTML text saved by saveAppAbout and falls back to the plain app_about value.
     */
    fun appAbout(): String =
        prefs.getString("app_about_html", "")?.takeIf(String::isNotBlank)
            ?: prefs.getString("app_about", "") ?: ""

    fun saveAppAbout(value: String) {
        // Blank values are ignored, so any previously stored text is kept.
        if (value.isNotBlank()) prefs.edit().putString("app_about_html", value).apply()
    }

    /**
     * An unknown or missing name falls back to AppTheme.System.
     */
    fun appTheme(): AppTheme = AppTheme.entries.find { it.name == prefs.getString("app_theme", "") } ?: AppTheme.System

    fun saveAppTheme(theme: AppTheme) {
        prefs.edit().putString("app_theme", theme.name).apply()
    }

    // Font size in percent of the system's, 90 to 120.
    fun fontScale(): Int = prefs.getInt("font_scale", 100)

    fun saveFontScale(percent: Int) {
        // Stores the percentage as given, with no clamping here.
        prefs.edit().putInt("font_scale", percent).apply()
    }

}
