// Stand-in of the Gestalt lectory server for tests and the start command: a small JDK HttpServer that serves
// lectures, news, about/update, the apk, synthesized WAV audio (with ranges), tracking, activity and the mailbox
// from the JSON files in stubs/data, records every request and can inject faults.
package lectorystub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

class LectoryStub(val dataDir: File = File("stubs/data"), val apk: File? = null) {
    data class Request(val method: String, val path: String, val headers: Map<String, String>)
    data class Mail(val id: Long, val key: String, val admin: Boolean, val body: String, val createdAt: String)
    private class Fault(val prefix: String, val status: Int, var times: Int, val retryAfter: Int?)
    private class Audio(val bytes: ByteArray, val etag: String)
    private class HttpError(val status: Int, message: String) : Exception(message)

    /** Every request: method, raw path plus "?query", request headers (lower-case names, first value). */
    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())
    val tracks: MutableList<Pair<Int, String>> = Collections.synchronizedList(mutableListOf())
    val activity: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())
    @Volatile var random = Random()
    /** Milliseconds each request waits before its answer, to hold a load open. */
    @Volatile var delayMillis = 0L
    val about: JSONObject = JSONObject(File(dataDir, "about.json").readText())
    val release: JSONObject = JSONObject(File(dataDir, "release.json").readText())

    private val lectureMap = sortedMapOf<Int, JSONObject>()
    private val audio = HashMap<Int, Audio>()
    private val newsList = mutableListOf<JSONObject>()
    private val mails = mutableListOf<Mail>()
    private val mailRequests = HashMap<String, Long>()
    private var nextMailId = 1L
    private val seenEvents = HashSet<String>()
    private val faults = mutableListOf<Fault>()
    private var truncateAudio: Int? = null
    private var holdAudio: Pair<Int, CountDownLatch>? = null
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        val lec = JSONArray(File(dataDir, "lectures.json").readText())
        for (i in 0 until lec.length()) addLecture(lec.getJSONObject(i))
        val news = JSONArray(File(dataDir, "news.json").readText())
        for (i in 0 until news.length()) newsList.add(news.getJSONObject(i))
    }

    /** Stored lectures (as in lectures.json, with "article" and "duration_seconds"), by id ascending. */
    val lectures: List<JSONObject> get() = synchronized(this) { lectureMap.values.toList() }
    val news: List<JSONObject> get() = synchronized(this) { newsList.toList() }
    val port: Int get() = server?.address?.port ?: error("LectoryStub is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): Int {
        System.setProperty("sun.net.httpserver.nodelay", "true") // else ~40 ms per exchange (Nagle + delayed ACK)
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val e = Executors.newFixedThreadPool(8) { r -> Thread(r, "lectory-stub").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.executor = e
        s.start()
        server = s; executor = e
        return s.address.port
    }

    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    // ---- test hooks ----

    /** The next [times] requests whose path (with query) starts with [pathPrefix] get [status] and {"error":"injected"}. */
    fun fail(pathPrefix: String, status: Int, times: Int = 1, retryAfter: Int? = null) {
        if (times > 0) synchronized(this) { faults.add(Fault(pathPrefix, status, times, retryAfter)) }
    }

    /** The next audio response announces the full Content-Length but sends only [bytes] body bytes. */
    fun truncateNextAudio(bytes: Int) = synchronized(this) { truncateAudio = bytes }

    /** The next audio response sends [bytes] body bytes, then the rest once the returned latch opens (20 s at most). */
    fun holdNextAudio(bytes: Int): CountDownLatch = CountDownLatch(1).also { synchronized(this) { holdAudio = bytes to it } }

    /** Adds or replaces a lecture by "id"; its audio is synthesized from "duration_seconds" (default 3). */
    fun addLecture(lecture: JSONObject) {
        val id = lecture.getInt("id")
        val bytes = wav(lecture.optDouble("duration_seconds", 3.0), 220.0 + 20.0 * (id % 40))
        val a = Audio(bytes, "\"" + hex(sha256(bytes)).take(16) + "\"")
        synchronized(this) { lectureMap[id] = lecture; audio[id] = a }
    }

    /** While set, an APK download sends half of its bytes, then waits for the latch (at most 30 s). */
    @Volatile var holdApk: CountDownLatch? = null

    fun removeAllNews() = synchronized(this) { newsList.clear() }

    fun addAdminReply(key: String, body: String): Long = synchronized(this) { addMail(key, true, body).id }

    fun mail(key: String): List<Mail> = synchronized(this) { mails.filter { it.key == key } }

    fun audioBytes(id: Int): ByteArray? = synchronized(this) { audio[id]?.bytes }

    // ---- dispatch ----

    private fun handle(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            val full = uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            requests.add(Request(ex.requestMethod, full, headers))
            if (delayMillis > 0) Thread.sleep(delayMillis)
            val fault = synchronized(this) {
                faults.firstOrNull { full.startsWith(it.prefix) }?.also { if (--it.times <= 0) faults.remove(it) }
            }
            if (fault != null) {
                fault.retryAfter?.let { ex.responseHeaders.set("Retry-After", it.toString()) }
                send(ex, fault.status, JSONObject().put("error", "injected"))
            } else {
                route(ex, uri.rawPath, parseForm(uri.rawQuery))
            }
        } catch (e: HttpError) {
            quietly { send(ex, e.status, JSONObject().put("error", e.message)) }
        } catch (e: Exception) {
            quietly { send(ex, 500, JSONObject().put("error", e.toString())) }
        } finally {
            quietly { ex.close() }
        }
    }

    private fun route(ex: HttpExchange, rawPath: String, q: Map<String, String>) {
        val path = if (rawPath.endsWith("/") || rawPath.endsWith(".wav")) rawPath else "$rawPath/"
        val lectureId = Regex("/api/lectory/lecture/(\\d+)/").matchEntire(path)?.groupValues?.get(1)?.toIntOrNull()
        val audioId = Regex("/media/audio/(\\d+)\\.wav").matchEntire(path)?.groupValues?.get(1)?.toIntOrNull()
        when {
            path == "/api/lectory/lectures/" -> {
                method(ex, "GET")
                send(ex, 200, listLectures(q))
            }
            lectureId != null -> {
                method(ex, "GET")
                val l = synchronized(this) { lectureMap[lectureId] } ?: throw HttpError(404, "not found")
                send(ex, 200, JSONObject().put("lecture", full(l)))
            }
            path == "/api/lectory/random/" -> {
                method(ex, "GET")
                val all = lectures
                if (all.isEmpty()) throw HttpError(404, "not found")
                send(ex, 200, JSONObject().put("lecture", full(all[random.nextInt(all.size)])))
            }
            path == "/api/lectory/news/" -> {
                method(ex, "GET")
                send(ex, 200, JSONObject().put("items", JSONArray().apply { news.forEach { put(it) } }))
            }
            path == "/api/lectory/ad/" -> {
                method(ex, "GET")
                val text = about.optString("ad", "")
                send(ex, 200, JSONObject().put("ad", if (text.isEmpty()) JSONObject.NULL else JSONObject().put("text", text)))
            }
            path == "/api/lectory/app/" -> {
                method(ex, "GET")
                send(ex, 200, app())
            }
            path == "/app/gestalt-lectory/download/" -> {
                method(ex, "GET")
                val bytes = apkBytes()
                if (bytes == null || q["version"] != release.optInt("code").toString()) throw HttpError(404, "not found")
                ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                val hold = holdApk
                ex.responseBody.write(bytes, 0, if (hold == null) bytes.size else bytes.size / 2)
                if (hold != null) {
                    ex.responseBody.flush()
                    hold.await(30, TimeUnit.SECONDS)
                    ex.responseBody.write(bytes, bytes.size / 2, bytes.size - bytes.size / 2)
                }
            }
            path == "/api/lectory/track/" -> {
                method(ex, "POST")
                val f = parseForm(body(ex))
                val id = f["id"]?.toIntOrNull() ?: throw HttpError(400, "bad id")
                tracks.add(id to (f["session"] ?: ""))
                send(ex, 200, JSONObject().put("ok", true))
            }
            path == "/api/lectory/activity/" -> {
                method(ex, "POST")
                val f = parseForm(body(ex))
                val eventId = f["event_id"]?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "missing event_id")
                if (f["event"].isNullOrEmpty()) throw HttpError(400, "missing event")
                synchronized(this) { if (seenEvents.add(eventId)) activity.add(f) }
                send(ex, 200, JSONObject().put("ok", true))
            }
            path == "/api/lectory/mailbox/" -> {
                method(ex, "POST")
                val req = try { JSONObject(body(ex)) } catch (e: Exception) { throw HttpError(400, "bad json") }
                send(ex, 200, mailbox(req))
            }
            audioId != null -> {
                method(ex, "GET")
                audio(ex, audioId)
            }
            else -> throw HttpError(404, "not found")
        }
    }

    // ---- endpoints ----

    private fun listLectures(q: Map<String, String>): JSONObject {
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val perPage = (q["per_page"]?.toIntOrNull() ?: 40).coerceIn(1, 100)
        val wanted = words(q["search"] ?: "")
        var found = lectures.filter { l ->
            val have = words(searchText(l))
            wanted.all { w -> have.any { it.startsWith(w) } }
        }
        if (q["order"] == "desc") found = found.reversed()
        val from = ((page - 1).toLong() * perPage).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val items = JSONArray().apply { found.drop(from).take(perPage).forEach { put(brief(it)) } }
        val total = found.size
        val pagination = JSONObject().put("page", page).put("per_page", perPage).put("total", total)
            .put("total_pages", maxOf(1, (total + perPage - 1) / perPage))
        return JSONObject().put("items", items).put("pagination", pagination)
    }

    private fun app(): JSONObject {
        val o = JSONObject().put("about", JSONObject().put("text", about.optString("text")).put("html", about.optString("html")))
        val bytes = apkBytes() ?: return o
        val code = release.optInt("code")
        return o.put("update", JSONObject().put("code", code).put("version", release.optString("version"))
            .put("url", "https://updates.example/app/gestalt-lectory/download/?version=$code")
            .put("sha256", hex(sha256(bytes))).put("size", bytes.size.toLong()).put("min_sdk", release.optInt("min_sdk")))
    }

    private fun mailbox(req: JSONObject): JSONObject {
        val key = req.optString("key", "")
        if (!Regex("[a-f0-9]{64}").matches(key)) throw HttpError(400, "bad key")
        return synchronized(this) {
            when (req.optString("op", "")) {
                "status" -> JSONObject().put("latest_reply", latestReply(key))
                "read" -> {
                    val before = if (req.isNull("before")) Long.MAX_VALUE else req.optLong("before", Long.MAX_VALUE)
                    val older = mails.filter { it.key == key && it.id < before }
                    val page = older.takeLast(20)
                    val list = JSONArray().apply {
                        page.forEach {
                            put(JSONObject().put("id", it.id).put("sender", if (it.admin) "admin" else "user")
                                .put("body", it.body).put("created_at", it.createdAt))
                        }
                    }
                    JSONObject().put("messages", list).put("has_older", older.size > page.size).put("latest_reply", latestReply(key))
                }
                "send" -> {
                    val text = req.optString("body", "").trim()
                    if (text.isEmpty() || text.codePointCount(0, text.length) > 2000) throw HttpError(400, "bad body")
                    val requestId = req.optString("request_id", "")
                    val id = mailRequests[key + "\n" + requestId].takeIf { requestId.isNotEmpty() }
                        ?: addMail(key, false, text).id.also { if (requestId.isNotEmpty()) mailRequests[key + "\n" + requestId] = it }
                    JSONObject().put("ok", true).put("id", id)
                }
                else -> throw HttpError(400, "bad op")
            }
        }
    }

    private fun audio(ex: HttpExchange, id: Int) {
        val a = synchronized(this) { audio[id] } ?: throw HttpError(404, "not found")
        val len = a.bytes.size
        val h = ex.responseHeaders
        h.set("Content-Type", "audio/wav"); h.set("Accept-Ranges", "bytes"); h.set("ETag", a.etag)
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val ifRange = ex.requestHeaders.getFirst("If-Range")
        var from = 0
        var to = len - 1
        var status = 200
        if (range != null && (ifRange == null || ifRange == a.etag)) {
            val n = range.groupValues[1].toLongOrNull() ?: Long.MAX_VALUE
            if (n >= len) {
                h.set("Content-Range", "bytes */$len")
                ex.sendResponseHeaders(416, -1)
                return
            }
            val end = range.groupValues[2].toLongOrNull()?.coerceAtMost(len - 1L)
            if (end == null || end >= n) {
                from = n.toInt(); to = end?.toInt() ?: (len - 1); status = 206
                h.set("Content-Range", "bytes $from-$to/$len")
            }
        }
        val count = to - from + 1
        val cut = synchronized(this) { truncateAudio.also { truncateAudio = null } }
        val hold = synchronized(this) { holdAudio.also { holdAudio = null } }
        ex.sendResponseHeaders(status, count.toLong())
        val out = ex.responseBody
        if (hold != null && hold.first < count) {
            out.write(a.bytes, from, hold.first)
            out.flush()
            hold.second.await(20, TimeUnit.SECONDS)
            return out.write(a.bytes, from + hold.first, count - hold.first)
        }
        out.write(a.bytes, from, if (cut == null) count else cut.coerceIn(0, count))
        out.flush() // when cut short, closing the exchange drops the connection: a premature end of stream
    }

    // ---- helpers ----

    private fun addMail(key: String, admin: Boolean, body: String): Mail {
        val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.now())
        return Mail(nextMailId++, key, admin, body, time).also { mails.add(it) }
    }

    private fun latestReply(key: String): Long = mails.filter { it.key == key && it.admin }.maxOfOrNull { it.id } ?: 0L

    private fun brief(l: JSONObject): JSONObject {
        val id = l.getInt("id")
        val o = JSONObject().put("id", id).put("title", l.optString("title", "")).put("authors", l.optJSONArray("authors") ?: JSONArray())
        if (l.has("year") && !l.isNull("year")) o.put("year", l.getInt("year"))
        for (k in listOf("event", "location", "summary", "source")) o.put(k, l.optString(k, ""))
        return o.put("has_article", l.optBoolean("has_article", l.optString("article", "").isNotEmpty()))
            .put("audio_url", "https://lectory.example/media/audio/$id.wav")
            .put("web_url", l.optString("web_url", "https://lectory.example/lectures/$id/"))
    }

    private fun full(l: JSONObject): JSONObject {
        val o = brief(l)
        val body = if (o.getBoolean("has_article")) l.optString("article", "") else ""
        return o.put("article", JSONObject().put("body", body))
    }

    private fun searchText(l: JSONObject): String {
        val authors = l.optJSONArray("authors") ?: JSONArray()
        val parts = (0 until authors.length()).map { authors.optString(it) } +
            listOf("title", "event", "location", "summary").map { l.optString(it, "") } +
            (if (l.has("year") && !l.isNull("year")) listOf(l.get("year").toString()) else emptyList())
        return parts.joinToString(" ")
    }

    private fun words(s: String) = Regex("[\\p{L}\\p{N}]+").findAll(s.lowercase()).map { it.value }.toList()

    private fun apkBytes(): ByteArray? = apk?.takeIf { it.isFile }?.readBytes()

    private fun method(ex: HttpExchange, m: String) {
        if (ex.requestMethod != m) throw HttpError(405, "method not allowed")
    }

    private fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun parseForm(s: String?): Map<String, String> = try {
        s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            URLDecoder.decode(k, Charsets.UTF_8) to (if (i < 0) "" else URLDecoder.decode(it.substring(i + 1), Charsets.UTF_8))
        }
    } catch (e: IllegalArgumentException) {
        throw HttpError(400, "bad encoding")
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) {
        val b = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        if (status == 204 || status == 304) return ex.sendResponseHeaders(status, -1)
        ex.sendResponseHeaders(status, b.size.toLong())
        ex.responseBody.write(b)
    }

    private inline fun quietly(block: () -> Unit) = try { block() } catch (_: IOException) { }

    private companion object {
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        /** PCM WAV: RIFF header, 16-bit mono, 8000 Hz, a quiet sine tone. */
        fun wav(seconds: Double, freq: Double): ByteArray {
            val rate = 8000
            val n = (seconds * rate).toInt().coerceAtLeast(1)
            val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVE".toByteArray())
            b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            b.put("data".toByteArray()).putInt(2 * n)
            for (i in 0 until n) b.putShort((sin(2 * PI * freq * i / rate) * 2000).toInt().toShort())
            return b.array()
        }
    }
}

/** Start command: LectoryStub [dataDir] [apk] [port]; serves until killed. */
fun main(args: Array<String>) {
    val stub = LectoryStub(File(args.getOrElse(0) { "stubs/data" }), args.getOrNull(1)?.let { File(it) })
    val port = stub.start(args.getOrNull(2)?.toIntOrNull() ?: 0)
    println("lectory stub listening on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}
