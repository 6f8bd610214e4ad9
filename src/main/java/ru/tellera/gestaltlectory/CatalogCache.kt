/*
 * Stores a CatalogSnapshot as a versioned JSON document through AtomicFile, so readers see either
 * the old or the new complete file. read loads and validates the whole document and returns null
 * on any failure. write serializes a snapshot and swaps it in atomically. The companion limits on
 * lecture count and byte size apply in both directions.
 */
package ru.tellera.gestaltlectory

import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.Normalizer
import java.util.Locale

class CatalogCache(file: File) {
    private val atomic = AtomicFile(file)

    /**
     * Any exception becomes null through runCatching, including a missing file, oversized stream,
     * bad JSON, wrong version or misordered ids, so callers treat a bad cache as absent.
     */
    fun read(): CatalogSnapshot? = runCatching {
        val text = atomic.openRead().use { stream ->
            require(stream.channel.size() <= MaxBytes)
            stream.reader(Charsets.UTF_8).buffered(DEFAULT_BUFFER_SIZE).readText()
        }
        val json = JSONObject(text)
        require(json.getInt("version") == 1)
        val array = json.getJSONArray("items")
        require(array.length() in 0..MaxLectures)
        // Every entry passes through forCatalog, so cached lectures always carry an empty audio URL
        // and no article text.
        val items = List(array.length()) { parseLectureMetadata(array.getJSONObject(it)).forCatalog() }
        // Ids must be positive and strictly ascending: 3, 7, 9 passes, while 3, 3 or 0, 5 rejects
        // the file.
        require(items.all { it.id > 0 } && items.zipWithNext().all { (a, b) -> a.id < b.id })
        CatalogSnapshot(items, json.getLong("checked"), json.getLong("verified"))
    }.getOrNull()

    fun write(snapshot: CatalogSnapshot) {
        val bytes = JSONObject().put("version", 1).put("checked", snapshot.checkedAt)
            .put("verified", snapshot.verifiedAt).put("items", JSONArray(snapshot.items.map {
                JSONObject().put("id", it.id).put("title", it.title).put("authors", JSONArray(it.authors))
                    .put("event", it.event).put("location", it.location).put("year", it.year)
                    .put("summary", it.summary).put("source", it.sourceUrl)
                    .put("has_article", it.hasArticle).put("web_url", it.webUrl)
            })).toString().toByteArray(Charsets.UTF_8)
        // Oversized output is refused before any write starts, so the existing file stays
        // untouched.
        require(bytes.size <= MaxBytes)
        val stream = atomic.startWrite()
        // failWrite discards the partial write and keeps the previous file, then the error
        // propagates to the caller.
        try { stream.write(bytes); atomic.finishWrite(stream) } catch (error: Exception) { atomic.failWrite(stream); throw error }
    }

    companion object { const val MaxLectures = 25_000; private const val MaxBytes = 20_000_000L }
}

/*
 * Builds the lecture catalog from a paged source and prepares text for catalog search.
 * loadCatalogSnapshot keeps a previous snapshot when a one-item newest-first probe still matches
 * it and no full sync is due. Otherwise it fetches every page of 100 in ascending order and checks
 * that counts and id order agree. catalogWords folds case and diacritics before splitting text
 * into words, and effectiveCatalogQuery keeps the first few of them.
 */
const val CatalogSearchWordLimit = 3
private val NotWordChars = Regex("[^\\p{L}\\p{N}]+")
private val CombiningMarks = Regex("\\p{M}+")

suspend fun loadCatalogSnapshot(
    previous: CatalogSnapshot?,
    now: Long,
    fetch: suspend (page: Int, size: Int, newestFirst: Boolean) -> LecturePage
): CatalogSnapshot {
    if (previous != null) {
        val newestProbe = fetch(1, 1, true)
        // Only checkedAt is refreshed here, while verifiedAt keeps the time of the last full
        // fetch.
        if (!previous.needsFullSync(now) && previous.matchesNewest(newestProbe)) {
            return previous.copy(checkedAt = now)
        }
    }
    val first = fetch(1, 100, false)
    val pages = first.totalPages
    // The page count must match the total: 250 lectures give (250 + 99) / 100 = 3 pages, and 0
    // lectures still give 1 page.
    require(
        first.total in 0..CatalogCache.MaxLectures &&
            pages == ((first.total + 99) / 100).coerceAtLeast(1)
    )
    val items = first.items.map { it.forCatalog() }.toMutableList()
    for (page in 2..pages) {
        val next = fetch(page, 100, false)
        // Every page must repeat the first page's total and page count, so a catalog that changes
        // during the fetch aborts with an exception instead of producing a mixed snapshot.
        require(next.page == page && next.total == first.total && next.totalPages == pages)
        items += next.items.map { it.forCatalog() }
    }
    // These are the same invariants that CatalogCache.read enforces, so any snapshot built here
    // can be cached and read back.
    require(
        items.size == first.total && items.all { it.id > 0 } &&
            items.zipWithNext().all { (a, b) -> a.id < b.id }
    )
    return CatalogSnapshot(items, now, now)
}

/**
 * Example: "Ёлка, Йога-2!" folds to "елка, йога-2!" and splits into елка, йога and 2.
 */
fun catalogWords(value: String): List<String> =
    value.foldCatalogText().split(NotWordChars).filter { it.isNotEmpty() }

/**
 * "one two three four" becomes "one two three".
 */
fun effectiveCatalogQuery(draft: String): String =
    catalogWords(draft).take(CatalogSearchWordLimit).joinToString(" ")

fun Lecture.forCatalog(): Lecture = copy(audioUrl = "", articleText = "")

// Keeps "й" as its own letter while all other combining marks are stripped.
private fun String.foldCatalogText(): String =
    lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace("и" + '\u0306', "й")
        .replace(CombiningMarks, "")

/**
 * A lecture without a year contributes an empty string.
 */
internal fun Lecture.catalogFields(): List<String> =
    listOf(id.toString(), title, event, location, year?.toString().orEmpty()) + authors

@Throws(JSONException::class)
fun parseLectureMetadata(json: JSONObject): Lecture {
    // Missing authors count as none and blank names are dropped. A year that is absent or not
    // positive becomes null. Only a missing or non-numeric id throws.
    val authors = json.optJSONArray("authors") ?: JSONArray()
    return Lecture(
        id = json.getInt("id"),
        title = json.optString("title"),
        authors = List(authors.length()) { authors.getString(it) }.filter { it.isNotBlank() },
        event = json.optString("event"),
        location = json.optString("location"),
        year = json.optInt("year").takeIf { it > 0 },
        summary = json.optString("summary"),
        sourceUrl = json.optString("source").trim(),
        hasArticle = json.optBoolean("has_article"),
        audioUrl = json.optString("audio_url"),
        webUrl = json.optString("web_url")
    )
}
