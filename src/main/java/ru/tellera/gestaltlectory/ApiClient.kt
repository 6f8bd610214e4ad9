/*
 * ApiClient wraps a JSON HTTP API for lectures, news, ads, app settings and activity tracking.
 * Each public suspend function switches to Dispatchers.IO, builds a URL or a form body, calls get
 * or post, and parses the reply with org.json. Both get and post open a new HttpURLConnection per
 * call, choose the body stream by status code and disconnect in finally, so no state is kept
 * between calls. Non-2xx replies throw: get throws DownloadHttpError and post throws
 * IllegalStateException. parseLecture maps a lecture object to Lecture for lectures, lecture and
 * randomLecture.
 */
package ru.tellera.gestaltlectory

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiClient {
    /**
     * Returns the "items" array serialized back to a JSON string rather than parsed, and a reply
     * without "items" throws JSONException.
     */
    suspend fun news(): String = withContext(Dispatchers.IO) {
        val json = get("https://lectory.example/api/lectory/news/")
        JSONObject(json).getJSONArray("items").toString()
    }

    suspend fun activity(event: JSONObject, installation: String): String = withContext(Dispatchers.IO) {
        // optString turns a missing key into an empty value, so an event with no "lecture_id"
        // still sends "lecture_id=", and installation is always appended last.
        val body = listOf("event_id", "event", "version", "lecture_id", "timestamp")
            .joinToString("&") { key -> "$key=${Uri.encode(event.optString(key))}" } + "&installation=${Uri.encode(installation)}"
        post("https://lectory.example/api/lectory/activity/", body)
    }

    suspend fun lectures(search: String, page: Int = 1, perPage: Int = 40, newestFirst: Boolean = false): LecturePage = withContext(Dispatchers.IO) {
        // search is URL-encoded, so "a b" is sent as "a%20b"; the order parameter is added only
        // when newestFirst is true.
        val url = "https://lectory.example/api/lectory/lectures/?page=$page&per_page=$perPage&search=${Uri.encode(search)}" +
            if (newestFirst) "&order=desc" else ""
        val json = JSONObject(get(url))
        val arr = json.getJSONArray("items")
        val pagination = json.optJSONObject("pagination")
        val items = buildList(arr.length()) {
            for (i in 0 until arr.length()) add(parseLecture(arr.getJSONObject(i)))
        }
        // Without a pagination object the page falls back to the requested page, total to the item
        // count and totalPages to 1; a reported total_pages of 0 is raised to 1 by maxOf.
        LecturePage(
            items = items,
            page = pagination?.optInt("page", page) ?: page,
            totalPages = maxOf(pagination?.optInt("total_pages", 1) ?: 1, 1),
            total = pagination?.optInt("total", items.size) ?: items.size,
        )
    }

    suspend fun lecture(id: Int): Lecture = withContext(Dispatchers.IO) {
        val json = JSONObject(get("https://lectory.example/api/lectory/lecture/$id/?format=text"))
        // Only this call passes includeArticle, so lecture is the only one that fills articleText.
        parseLecture(json.getJSONObject("lecture"), includeArticle = true)
    }

    suspend fun randomLecture(): Lecture = withContext(Dispatchers.IO) {
        val json = JSONObject(get("https://lectory.example/api/lectory/random/?type=lecture"))
        parseLecture(json.getJSONObject("lecture"))
    }

    /**
     * A missing "ad" object or "text" key yields an empty string instead of an error.
     */
    suspend fun adText(): String = withContext(Dispatchers.IO) {
        JSONObject(get("https://lectory.example/api/lectory/ad/"))
            .optJSONObject("ad")
            ?.optString("text")
            .orEmpty()
            .trim()
    }

    suspend fun appConfig(): AppConfig = withContext(Dispatchers.IO) {
        val about = JSONObject(get("https://lectory.example/api/lectory/app/")).optJSONObject("about")
        AppConfig(
            aboutText = about?.optString("text").orEmpty().trim(),
            aboutHtml = about?.optString("html").orEmpty().trim(),
        )
    }

    /**
     * When id is not positive or sessionId is blank, no request is sent; the reply text of post is
     * discarded either way.
     */
    suspend fun trackLectureView(id: Int, sessionId: String) = withContext(Dispatchers.IO) {
        if (id > 0 && sessionId.isNotBlank()) {
            post("https://lectory.example/api/lectory/track/", "id=$id&session=${Uri.encode(sessionId)}")
        }
    }

    @Throws(IOException::class)
    private fun get(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 12 s to connect and 20 s to read.
            connectTimeout = 12000
            readTimeout = 20000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "GestaltLectoryAndroid/1.1.0")
        }
        try {
            // Reading responseCode sends the request; a non-2xx reply has its body on errorStream,
            // and that body is read so the error text can include it. A reply with no body has no
            // errorStream and reads as empty.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A non-2xx status becomes DownloadHttpError, an IOException that also carries the
            // server's Retry-After seconds for the catalog's retry window.
            if (connection.responseCode !in 200..299) {
                throw DownloadHttpError(connection.responseCode, connection.getHeaderField("Retry-After")?.toIntOrNull())
            }
            return text
        } finally {
            connection.disconnect()
        }
    }

    private fun post(url: String, body: String): String {
        // The body is turned into bytes first so Content-Length counts bytes rather than
        // characters.
        val bytes = body.toByteArray()
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Shorter timeouts than get: 8 s to connect and 12 s to read.
            connectTimeout = 8000
            readTimeout = 12000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("User-Agent", "GestaltLectoryAndroid/1.1.0")
            setRequestProperty("Content-Length", bytes.size.toString())
        }
        try {
            // The body has to be written before responseCode is read, because reading responseCode
            // sends the request.
            connection.outputStream.use { it.write(bytes) }
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // error() throws IllegalStateException and not IOException, with a message holding the
            // status and body, for example "HTTP 500: ...".
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}: $text")
            return text
        } finally {
            connection.disconnect()
        }
    }

    private fun parseLecture(json: JSONObject, includeArticle: Boolean = false): Lecture {
        // A missing authors array counts as empty, and blank names are filtered out afterwards.
        val authorsJson = json.optJSONArray("authors") ?: JSONArray()
        val authors = buildList {
            for (i in 0 until authorsJson.length()) add(authorsJson.optString(i))
        }.filter { it.isNotBlank() }
        return Lecture(
            id = json.optInt("id"),
            title = json.optString("title"),
            authors = authors,
            event = json.optString("event"),
            location = json.optString("location"),
            year = json.optInt("year").takeIf { json.has("year") && !json.isNull("year") },
            summary = json.optString("summary"),
            sourceUrl = json.optString("source").trim(),
            hasArticle = json.optBoolean("has_article", false),
            audioUrl = json.optString("audio_url"),
            webUrl = json.optString("web_url"),
            articleText = if (includeArticle) json.optJSONObject("article")?.optString("body").orEmpty() else "",
        )
    }
}
