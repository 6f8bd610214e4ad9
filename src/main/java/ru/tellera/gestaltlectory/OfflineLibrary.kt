/*
 * Stores downloaded lectures as files in a private directory and keeps their metadata as JSON
 * strings in shared preferences, with a comma-separated list of ids ordered newest first. Each
 * lecture's audio starts as a partial file that save renames into place after writing the article
 * file. Only then does it commit the metadata and id list. All writes run under one lock shared by
 * every instance, so two libraries over the same storage never interleave edits. Reads check that
 * the audio file exists, so a lecture counts as present only when both its metadata and its audio
 * are there.
 */
package ru.tellera.gestaltlectory

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class OfflineLibrary(
    private val prefs: SharedPreferences,
    private val directory: File,
) {
    constructor(context: Context) : this(
        context.getSharedPreferences("lectory", Context.MODE_PRIVATE),
        File(context.filesDir, "offline_lectures"),
    )

    fun audio(id: Int): File = File(directory, "$id.mp3")

    fun partial(id: Int): File = File(directory, "$id.part")

    fun validator(id: Int): AtomicFile = AtomicFile(File(directory, "$id.resume"))

    private fun article(id: Int): AtomicFile = AtomicFile(File(directory, "$id.txt"))

    private fun key(id: Int) = "offline_meta_$id"

    /**
     * Drops non-numeric, non-positive and repeated entries, so "3,x,3,-1,5" gives [3, 5] and an
     * empty value gives an empty list.
     */
    private fun ids() = (prefs.getString("offline_ids", "") ?: "")
        .split(',')
        .mapNotNull(String::toIntOrNull)
        .filter { it > 0 }
        .distinct()

    private fun metadata(id: Int): JSONObject? =
        prefs.getString(key(id), null)?.let(::JSONObject)

    fun ensureDirectory() {
        // The second isDirectory check covers another caller creating the directory between the
        // first check and mkdirs; otherwise check throws IllegalStateException.
        check(directory.isDirectory || directory.mkdirs() || directory.isDirectory)
    }

    fun list(): List<OfflineLecture> = ids().mapNotNull { lecture(it) }

    /**
     * Returns null when the metadata is missing, the audio file is absent or the stored id
     * differs; runCatching also turns malformed JSON into null.
     */
    fun lecture(id: Int): OfflineLecture? = runCatching {
        val audioFile = audio(id)
        val value = metadata(id) ?: return@runCatching null
        if (!audioFile.isFile || value.optInt("id") != id) return@runCatching null
        val lecture = parseLectureMetadata(value)
        OfflineLecture(
            id, lecture.title, lecture.authors, lecture.event, lecture.location, lecture.year,
            lecture.summary, value.optString("source_url"),
            lecture.hasArticle || value.optString("article_text").isNotBlank(), "",
            audioFile.absolutePath, "", value.optLong("downloaded_at"),
        )
    }.getOrNull()

    fun text(id: Int): String {
        synchronized(writeLock) {
            if (!audio(id).isFile) return ""
            // Reads the article file first; if that throws, it falls back to article_text left in
            // the metadata, and then to an empty string.
            return runCatching { String(article(id).readFully(), Charsets.UTF_8) }.getOrElse {
                runCatching { metadata(id)?.optString("article_text").orEmpty() }.getOrDefault("")
            }
        }
    }

    // Moves article texts out of the stored metadata into files and registers metadata entries missing from the id list.
    fun migrateTexts(): Boolean = synchronized(writeLock) {
        val editor = prefs.edit()
        val currentIds = ids()
        // Orphans are included only if lecture accepts them, so their audio must exist; newest
        // first, they go after the current ids.
        val orphanIds = prefs.all.keys.asSequence()
            .filter { it.startsWith("offline_meta_") }
            .mapNotNull { it.substringAfterLast('_').toIntOrNull() }
            .filter { it > 0 && it !in currentIds }
            .mapNotNull { lecture(it) }
            .sortedByDescending { it.downloadedAt }
            .map { it.id }
            .toList()
        (currentIds + orphanIds).forEach { id ->
            runCatching {
                // The return@forEach inside runCatching skips this id, and any exception stays
                // confined to this id, so one bad entry never stops the others.
                val value = metadata(id) ?: return@forEach
                if (!value.has("article_text") || !audio(id).isFile) return@forEach
                val body = value.optString("article_text")
                if (body.isNotEmpty()) {
                    writeAtomic(article(id), body)
                    // A whitespace-only text is still written to the file but does not set
                    // has_article.
                    if (body.isNotBlank()) value.put("has_article", true)
                }
                value.remove("article_text")
                value.remove("audio_url")
                value.remove("audio_path")
                editor.putString(key(id), value.toString())
            }
        }
        // The id list is rewritten only when orphans were found; the returned value is the commit
        // result.
        if (orphanIds.isNotEmpty()) {
            editor.putString("offline_ids", (currentIds + orphanIds).joinToString(","))
        }
        editor.commit()
    }

    fun save(lecture: Lecture) {
        synchronized(writeLock) {
            val id = lecture.id
            // Precondition: a non-empty partial download must exist, otherwise require throws
            // before anything is written.
            require(id > 0 && partial(id).length() > 0)
            val value = JSONObject()
                .put("id", id)
                .put("title", lecture.title)
                .put("authors", JSONArray(lecture.authors))
                .put("event", lecture.event)
                .put("location", lecture.location)
                .put("year", lecture.year ?: JSONObject.NULL)
                .put("summary", lecture.summary)
                .put("source_url", lecture.sourceUrl)
                .put("has_article", lecture.hasArticle || lecture.articleText.isNotBlank())
                .put("downloaded_at", System.currentTimeMillis())
            if (lecture.articleText.isNotBlank()) writeAtomic(article(id), lecture.articleText)
            else article(id).delete()
            // The article file is written before the rename, so the audio never becomes visible
            // before its text.
            check(partial(id).renameTo(audio(id)))
            // Moves the id to the front: with ids [4, 7, 9], saving 7 stores "7,4,9".
            val committed = prefs.edit().putString(key(id), value.toString())
                .putString("offline_ids", (listOf(id) + ids().filterNot { it == id }).joinToString(","))
                .commit()
            check(committed)
            // The validator is removed only after the commit succeeded, since a failed check
            // throws first.
            validator(id).delete()
        }
    }

    fun delete(id: Int): Boolean {
        synchronized(writeLock) {
            val audioFile = audio(id)
            // If the audio exists but cannot be deleted, the method returns false and leaves the
            // metadata untouched; missing audio still lets the entry be removed.
            if (audioFile.exists() && !audioFile.delete()) return false
            article(id).delete()
            return prefs.edit()
                .remove(key(id))
                .putString("offline_ids", ids().filterNot { it == id }.joinToString(","))
                .commit()
        }
    }

    companion object {
        /**
         * Lives in the companion so every OfflineLibrary instance serializes on the same lock.
         */
        private val writeLock = Any()
    }
}

/*
 * Writes UTF-8 text through AtomicFile, so readers see either the old content or the complete new
 * one.
 */
internal fun writeAtomic(file: AtomicFile, value: String) {
    val output = file.startWrite()
    try {
        output.write(value.toByteArray(Charsets.UTF_8))
        file.finishWrite(output)
    } catch (exception: Exception) {
        // failWrite discards the partial output before the exception is rethrown to the caller.
        file.failWrite(output)
        throw exception
    }
}
