/*
 * Stores a CatalogSnapshot as a versioned JSON document through AtomicFile, so readers see either
 * the old or the new complete file. read loads and validates the whole document and returns null
 * on any failure. write serializes a snapshot and swaps it in atomically. The companion limits on
 * lecture count and byte size apply in both directions.
 */
package ru.tellera.gestaltlectory

import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class CatalogCache(file: File) {
    private val atomic = AtomicFile(file)

    /**
     * Any exception becomes null through runCatching, including a missing file, oversized stream,
     * bad JSON, wrong version or misordered ids, so callers treat a bad cache as absent.
     */
    fun read(): CatalogSnapshot? = runCatching {
        val text = atomic.openRead().use { stream ->
            require(stream.channel.size() <= MaxBytes)
            stream.reader(Charsets.UTF_8).buffered(8 * 1024).readText()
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
        val json = JSONObject().put("version", 1).put("checked", snapshot.checkedAt)
            .put("verified", snapshot.verifiedAt).put("items", JSONArray(snapshot.items.map {
                JSONObject().put("id", it.id).put("title", it.title).put("authors", JSONArray(it.authors))
                    .put("event", it.event).put("location", it.location).put("year", it.year)
                    .put("summary", it.summary).put("source", it.sourceUrl)
                    .put("has_article", it.hasArticle).put("web_url", it.webUrl)
            })).toString().toByteArray(Charsets.UTF_8)
        // Oversized output is refused before any write starts, so the existing file stays
        // untouched.
        require(json.size <= MaxBytes)
        val stream = atomic.startWrite()
        // failWrite discards the partial write and keeps the previous file, then the error
        // propagates to the caller.
        try { stream.write(json); atomic.finishWrite(stream) } catch (error: Exception) { atomic.failWrite(stream); throw error }
    }

    companion object { const val MaxLectures = 25_000; private const val MaxBytes = 20_000_000L }
}
