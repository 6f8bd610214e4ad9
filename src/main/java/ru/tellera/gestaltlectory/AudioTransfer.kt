/*
 * Downloads an audio file over HTTP into a partial file, resuming from that file's length when the
 * AtomicFile holds a usable validator. Each attempt sends Range and If-Range, then checks a 206
 * Content-Range against the offset before appending. A mismatch or a 416 discards both files so
 * that the second attempt starts from zero. The body is streamed with cancellation, deadline and
 * length checks, and progress is reported as a capped percentage or null. The output is synced
 * before the call returns.
 */
package ru.tellera.gestaltlectory

import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class AudioTransfer(
    private val connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    suspend fun download(
        url: URL,
        part: File,
        resume: AtomicFile,
        active: () -> Boolean,
        onProgress: suspend (Int?) -> Unit,
    ) {
        // Time budget for the whole call; past it the caller has to continue later.
        val deadline = SystemClock.elapsedRealtime() + 480_000L
        // Two attempts: a rejected resume clears state so the second attempt downloads in full,
        // and if both attempts end that way the call throws after the loop.
        repeat(2) {
            currentCoroutineContext().ensureActive()
            if (!active()) throw DownloadCancelled()
            // An unreadable or malformed resume file yields null, which forces offset 0.
            val validator = runCatching { resume.readFully().toString(Charsets.UTF_8) }.getOrNull()
                ?.takeIf(::safeValidator)
            val offset = if (validator != null) part.length() else 0L
            val connection = connect(url)
            try {
                connection.apply {
                    connectTimeout = 12_000
                    readTimeout = 15_000
                    // Redirects are not followed, so a 3xx status fails the status check below as
                    // an HTTP error.
                    instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "GestaltLectoryAndroid/1.9.4")
                    // Identity encoding keeps the byte positions in the body equal to file
                    // offsets, which Range relies on.
                    setRequestProperty("Accept-Encoding", "identity")
                    if (offset > 0L) {
                        setRequestProperty("Range", "bytes=$offset-")
                        setRequestProperty("If-Range", validator)
                    }
                }
                val status = connection.responseCode
                val entity = connection.getHeaderField("ETag")
                    ?.takeIf { it.startsWith('"') && it.endsWith('"') && safeValidator(it) }
                val lastModified = connection.getHeaderField("Last-Modified")?.takeIf(::safeValidator)
                val freshValidator = entity ?: lastModified
                val declaredLength = connection.getHeaderField("Content-Length")
                    ?.toLongOrNull()?.takeIf { it > 0L }
                // A 206 without a parseable Content-Range leaves range null, which the resume
                // checks treat as a mismatch.
                val range = if (status == 206) ByteRange.parse(connection.getHeaderField("Content-Range")) else null
                if (offset > 0L) {
                    when {
                        status == 416 -> {
                            discard(part, resume)
                            return@repeat
                        }
                        // The partial body must start exactly at the offset, run to the last byte,
                        // match the stored validator and agree with Content-Length; for example,
                        // offset 1000 of 5000 needs "bytes 1000-4999/5000" and a length of 4000.
                        status == 206 && (
                            range == null || range.start != offset || range.end != range.total - 1L ||
                                (validator != entity && validator != lastModified) ||
                                (declaredLength != null && declaredLength != range.total - range.start)
                        ) -> {
                            discard(part, resume)
                            return@repeat
                        }
                    }
                }
                // A 200 answering a Range request is accepted as a full restart, because
                // writeOffset becomes 0 and the part file is wiped.
                if (status != 200 && !(status == 206 && offset > 0L)) throw DownloadHttpError(status)
                val mime = connection.contentType.orEmpty().substringBefore(';').trim()
                if (!mime.startsWith("audio/", true) && !mime.equals("application/octet-stream", true)) {
                    throw IOException("Unexpected audio type")
                }
                val encoding = connection.contentEncoding
                if (encoding != null && !encoding.equals("identity", true)) throw IOException("Unexpected audio encoding")
                val writeOffset = if (range != null) range.start else 0L
                val total = range?.total ?: declaredLength
                var written = writeOffset
                // A fresh download clears old data before the new validator is saved, so a stale
                // validator is not kept beside new bytes.
                if (writeOffset == 0L) discard(part, resume)
                (if (writeOffset > 0L) validator else freshValidator)?.let { writeAtomic(resume, it) }
                var reported = 0L
                onProgress(percent(written, total))
                connection.inputStream.use { input ->
                    FileOutputStream(part, writeOffset > 0L).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            if (!active()) throw DownloadCancelled()
                            val now = SystemClock.elapsedRealtime()
                            // Hitting the deadline leaves the part and resume files in place, so a
                            // later call can continue from the written length.
                            if (now >= deadline) throw IOException("Continuation required")
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Bytes beyond the known total abort the download before they are
                            // written.
                            if (total != null && written + read > total) throw IOException("Audio longer than expected")
                            output.write(buffer, 0, read)
                            written += read
                            // Because reported starts at 0, the first chunk reports progress at
                            // once, and later reports come at most about once per second.
                            if (now - reported >= 1_000L) {
                                onProgress(percent(written, total))
                                reported = now
                            }
                        }
                        // An empty body fails, as does a short one when the size is known; with no
                        // known total, any nonempty length is accepted.
                        if (written == 0L || total != null && written != total) throw IOException("Incomplete audio")
                        output.fd.sync()
                    }
                }
                return
            } finally {
                connection.disconnect()
            }
        }
        throw IOException("Invalid resume response")
    }

    // Returns null when the size is unknown, and is capped at 99 so 100 is never reported
    // mid-stream; for example, 4990 of 5000 gives 99.
    private fun percent(written: Long, total: Long?): Int? =
        total?.let { ((written.toDouble() / it) * 100).toInt().coerceIn(0, 99) }

    private data class ByteRange(val start: Long, val end: Long, val total: Long) {
        companion object {
            private val syntax = Regex("""bytes ([0-9]+)-([0-9]+)/([0-9]+)""")

            fun parse(raw: String?): ByteRange? {
                val match = syntax.matchEntire(raw.orEmpty()) ?: return null
                val start = match.groupValues[1].toLongOrNull() ?: return null
                val end = match.groupValues[2].toLongOrNull() ?: return null
                val total = match.groupValues[3].toLongOrNull() ?: return null
                // Rejects ranges where start exceeds end or end reaches total, such as "bytes
                // 5-4/10".
                return ByteRange(start, end, total).takeIf { start <= end && end < total }
            }
        }
    }

    companion object {
        /**
         * Allows 1 to 160 printable ASCII characters, so the value can be sent back as header
         * text.
         */
        private fun safeValidator(value: String): Boolean =
            value.length in 1..160 && value.all { it.code in 32..126 }

        private fun discard(part: File, resume: AtomicFile) {
            // A failed delete throws rather than letting new bytes append to stale content.
            if (part.exists() && !part.delete()) throw IOException("Cannot replace partial download")
            resume.delete()
        }
    }
}
