/*
 * Keeps a user's lecture bookmarks and collections as JSON arrays in SharedPreferences, and moves
 * them to and from a versioned JSON backup along with favorites, history and reading positions.
 * Reads parse the stored string again on every call, and writes rebuild and commit the whole array
 * synchronously. export builds a backup from the current preferences, read turns a backup stream
 * into a LibraryBackup, and merge folds that result into the local state. Positions may sit in a
 * separate preferences store, which merge commits first.
 */
package ru.tellera.gestaltlectory

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * positionsPrefs defaults to prefs; merge compares the two by identity to decide whether one
 * editor is enough.
 */
class PersonalLibrary(private val prefs: SharedPreferences, private val positionsPrefs: SharedPreferences = prefs) {
    /**
     * Any parse failure, a malformed item or more than MaxBookmarks stored entries yields an empty
     * list instead of an exception.
     */
    fun bookmarks(): List<LectureBookmark> = runCatching { readBookmarks(JSONArray(prefs.getString("bookmarks", "[]"))) }.getOrDefault(emptyList())

    fun save(bookmark: LectureBookmark): Boolean {
        val current = bookmarks()
        // Only a new id is refused at the limit: with 500 stored, saving an existing id still
        // succeeds by replacing it.
        if (current.size >= MaxBookmarks && current.none { it.id == bookmark.id }) return false
        // The saved bookmark is placed first, so the stored list runs from most recently saved to
        // oldest.
        return prefs.edit().putString("bookmarks", encodeBookmarks(listOf(bookmark) + current.filterNot { it.id == bookmark.id })).commit()
    }

    fun remove(id: String): Boolean = prefs.edit().putString("bookmarks", encodeBookmarks(bookmarks().filterNot { it.id == id })).commit()

    fun collections(): List<LectureCollection> =
        runCatching { readCollections(JSONArray(prefs.getString("collections", "[]"))) }.getOrDefault(emptyList())

    fun saveCollection(item: LectureCollection): Boolean = runCatching {
        // Round-tripping through toJson and fromJson validates the item; if fromJson throws,
        // runCatching turns it into false.
        val valid = LectureCollection.fromJson(item.toJson())
        val current = collections()
        // A replaced collection keeps its position, and a new one is appended at the end.
        val updated = if (current.any { it.id == valid.id }) current.map { if (it.id == valid.id) valid else it } else current + valid
        require(updated.size <= MaxCollections)
        prefs.edit().putString("collections", encodeCollections(updated)).commit()
    }.getOrDefault(false)

    fun removeCollection(id: String): Boolean {
        val current = collections()
        val item = current.find { it.id == id } ?: return false
        // Returns false for an unknown id and for a collection that still holds lectures.
        if (item.lectures.isNotEmpty()) return false
        return prefs.edit().putString("collections", encodeCollections(current.filterNot { it.id == id })).commit()
    }

    fun export(parts: Set<TransferPart> = TransferPart.values().toSet()): String {
        require(parts.isNotEmpty())
        val root = JSONObject().put("format", Format).put("version", 3)
        // Favorites are stored as strings; entries that are not positive integers are dropped from
        // the export.
        if (TransferPart.Favorites in parts) root.put("favorites", JSONArray(prefs.getStringSet("favorites", emptySet()).orEmpty().mapNotNull { it.toIntOrNull()?.takeIf { id -> id > 0 } }))
        if (TransferPart.Collections in parts) root.put("collections", JSONArray(encodeCollections(collections())))
        if (TransferPart.Bookmarks in parts) root.put("bookmarks", JSONArray(encodeBookmarks(bookmarks())))
        if (TransferPart.Progress in parts) {
            val progress = JSONObject()
            // Only keys matching LecturePositions.exportKey with non-negative Int values are
            // exported; values of other types are skipped.
            positionsPrefs.all.forEach { (key, value) ->
                if (!LecturePositions.exportKey.matches(key) || value !is Int || value < 0) return@forEach
                progress.put(key, value)
            }
            root.put("positions", progress)
        }
        // Throws IllegalArgumentException when the UTF-8 encoding exceeds MaxBackupBytes.
        return root.toString().also { require(it.toByteArray().size <= MaxBackupBytes) }
    }

    /**
     * Every require runs before an editor is created, so a limit violation leaves stored data
     * untouched.
     */
    fun merge(backup: LibraryBackup) {
        val favorites = prefs.getStringSet("favorites", emptySet()).orEmpty() + backup.favorites.map(Int::toString)
        // Local bookmarks come first, so distinctBy keeps the local copy when ids collide.
        val merged = (bookmarks() + backup.bookmarks).distinctBy { it.id }
        require(merged.size <= MaxBookmarks)
        val backupCollections = backup.collections.associateBy { it.id }
        val current = collections()
        val currentIds = current.map { it.id }.toSet()
        // A backup collection with a local id only adds its missing lectures; ones with unknown
        // ids are appended whole.
        val mergedCollections = current.map { item ->
            item.copy(lectures = (item.lectures + backupCollections[item.id]?.lectures.orEmpty()).distinct())
        } + backup.collections.filterNot { it.id in currentIds }
        require(mergedCollections.size <= MaxCollections && mergedCollections.all { it.lectures.size <= LectureCollection.MaxLectures })
        // History keeps local ids first and then the backup's, deduplicated and capped at 100: 90
        // local plus 30 backup with 5 shared gives 115, cut to 100.
        val editor = prefs.edit()
            .putStringSet("favorites", favorites)
            .putString("history", (history() + backup.history).distinct().take(100).joinToString(","))
            .putString("bookmarks", encodeBookmarks(merged))
            .putString("collections", encodeCollections(mergedCollections))
        val positionEditor = if (positionsPrefs === prefs) editor else positionsPrefs.edit()
        backup.positions.forEach { (key, value) ->
            val id = key.substringAfterLast('_')
            // Local positions win, whether stored under the current or the exported key.
            val stored = if (key.startsWith("reader_")) "reader_scroll_$id" else "progress_$id"
            // For a backup key that starts with reader_ and ends in _42, the entry is skipped if
            // reader_scroll_42 or the key itself already exists.
            if (positionsPrefs.contains(stored) || positionsPrefs.contains(key)) return@forEach
            positionEditor.putInt(key, value)
        }
        // Positions commit first; if that commit fails, check throws and the main editor is never
        // committed.
        if (positionEditor !== editor) check(positionEditor.commit())
        check(editor.commit())
    }

    /**
     * An empty string, non-numeric entries and non-positive ids all end up dropped.
     */
    private fun history(): List<Int> = prefs.getString("history", "").orEmpty()
        .split(',').mapNotNull { it.toIntOrNull()?.takeIf { id -> id > 0 } }

    companion object {
        const val MaxBookmarks = 500
        private const val MaxCollections = 100
        const val MaxBackupBytes = 5_000_000
        private const val Format = "gestalt-lectory-library"

        private fun readBookmarks(array: JSONArray): List<LectureBookmark> {
            require(array.length() <= MaxBookmarks)
            // distinctBy keeps the first entry for each id.
            return (0 until array.length()).map { LectureBookmark.fromJson(array.getJSONObject(it)) }.distinctBy { it.id }
        }

        private fun readCollections(array: JSONArray): List<LectureCollection> {
            require(array.length() <= MaxCollections)
            return (0 until array.length()).map { LectureCollection.fromJson(array.getJSONObject(it)) }.distinctBy { it.id }
        }

        private fun encodeBookmarks(items: List<LectureBookmark>): String = JSONArray(items.map { it.toJson() }).toString()
        private fun encodeCollections(items: List<LectureCollection>): String = JSONArray(items.map { it.toJson() }).toString()

        /**
         * Buffers the whole stream in 8 KB chunks before parsing.
         */
        fun read(input: InputStream): LibraryBackup {
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // Checked before each write, so the buffer never grows past MaxBackupBytes.
                require(bytes.size() + count <= MaxBackupBytes)
                bytes.write(buffer, 0, count)
            }
            val root = JSONObject(bytes.toString("UTF-8")); val version = root.get("version")
            require(root.getString("format") == Format && version in listOf(1, 2, 3))
            // Version 3 may omit sections but must contain at least one; versions 1 and 2 need
            // positions, favorites, history and bookmarks, or the getters throw.
            if (version == 3) require(listOf("favorites", "collections", "bookmarks", "history", "positions").any(root::has))
            val progress = if (version == 3 && !root.has("positions")) JSONObject() else root.getJSONObject("positions")
            require(progress.length() <= 10_000)
            val positions = linkedMapOf<String, Int>()
            progress.keys().forEach { key ->
                require(LecturePositions.exportKey.matches(key))
                // toLong throws on a non-numeric id suffix, rejecting the whole backup.
                key.substringAfterLast('_').toLong().positiveInt()
                positions[key] = progress.get(key).nonNegativeInt()
            }
            fun readIds(name: String): List<Int> {
                val array = if (version == 3 && !root.has(name)) JSONArray()
                else root.getJSONArray(name)
                require(array.length() <= 10_000)
                // distinct drops repeated ids while keeping first-seen order.
                return (0 until array.length()).map { array.get(it).positiveInt() }.distinct()
            }
            val favorites = readIds("favorites")
            val history = readIds("history")
            val bookmarksArray = if (version == 3 && !root.has("bookmarks")) JSONArray()
            else root.getJSONArray("bookmarks")
            val bookmarks = readBookmarks(bookmarksArray)
            // Collections exist only in version 3; older backups yield none.
            val collections = if (version == 3) readCollections(if (!root.has("collections")) JSONArray() else root.getJSONArray("collections")) else emptyList()
            return LibraryBackup(favorites, history, positions, bookmarks, collections)
        }
    }
}

/*
 * Checks that a value is a whole Number within Int range before converting it.
 */
internal fun Any?.nonNegativeInt(): Int {
    // Rejects fractions and overflow: 3.0 yields 3, while 3.5 and 2147483648 fail require.
    require(this is Number && toLong() in 0..Int.MAX_VALUE.toLong() && toDouble() == toLong().toDouble())
    return toInt()
}

internal fun Any?.positiveInt(): Int = nonNegativeInt().also { require(it > 0) }
