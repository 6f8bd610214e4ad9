/*
 * Keeps a Compose-observable conversation with the administrator in sync with a JSON POST endpoint
 * and mirrors the mailbox key, read marker and unconfirmed outgoing message in a local atomic
 * file. The public suspend functions refresh, loadOlder and send each take the same mutex, so only
 * one of them runs at a time. They call read and request for network work and persist after
 * changing saved fields. UI state such as messages, unread, busy and error is written only inside
 * those locked sections.
 */
package ru.tellera.gestaltlectory

import android.content.Context
import android.util.AtomicFile
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Переписка с администратором в Lectory.
 *
 * Ключ почтового ящика генерируется на устройстве и хранится локально.
 */
class LectoryMailbox(context: Context) {
    /**
     * Kept sorted ascending by id and free of duplicate ids, because read merges every response
     * into it.
     */
    var messages: List<MailMessage> by mutableStateOf(emptyList())
        private set
    var draft: String by mutableStateOf("")
    var unread: Boolean by mutableStateOf(false)
        private set
    var busy: Boolean by mutableStateOf(false)
        private set
    var hasOlder: Boolean by mutableStateOf(false)
        private set
    var error: String by mutableStateOf("")
        private set
    var unavailable: Boolean by mutableStateOf(false)
        private set

    /**
     * Stops a send and a refresh from interleaving their reads and writes of key, lastRead and the
     * pending fields.
     */
    private val mutex = Mutex()
    /**
     * The file lives in noBackupFilesDir, so Android auto-backup does not copy the mailbox key to
     * other devices.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "lectory_mailbox.json"))
    /**
     * A missing file on first launch or unparsable content falls back to an empty object, so every
     * field below takes its default.
     */
    private val data = try {
        JSONObject(file.readFully().toString(Charsets.UTF_8))
    } catch (error: Exception) {
        JSONObject()
    }

    /**
     * Only a stored key of exactly 64 lowercase hex characters is kept; anything else becomes
     * empty and is treated as having no mailbox yet.
     */
    private var key = data.optString("key").takeIf { it.matches(Regex("[a-f0-9]{64}")) }.orEmpty()
    /**
     * This is the highest admin message id seen while reading. optLong returns 0 when the field is
     * absent, so any reply counts as unread at first.
     */
    private var lastRead = data.optLong("last_read")
    /**
     * The unconfirmed send, kept across restarts so that a retry of the same text reuses its
     * request_id.
     */
    private var pendingId = data.optString("draft_id")
    private var pendingBody = data.optString("draft_body")

    init {
        draft = pendingBody
    }

    /**
     * Writes all four fields as one document. failWrite discards a partial write and the exception
     * is rethrown, so the previous file stays intact.
     */
    private suspend fun persist() {
        withContext(Dispatchers.IO) {
            val bytes = JSONObject()
                .put("key", key)
                .put("last_read", lastRead)
                .put("draft_id", pendingId)
                .put("draft_body", pendingBody)
                .toString()
                .toByteArray(Charsets.UTF_8)
            val stream = file.startWrite()
            try {
                stream.write(bytes)
                file.finishWrite(stream)
            } catch (e: Exception) {
                file.failWrite(stream)
                throw e
            }
        }
    }

    /**
     * Adds op and key into the given object and posts it. Any status other than 200 becomes a
     * MailFailure, including redirects, because they are not followed.
     */
    private suspend fun request(operation: String, body: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.IO) {
            val payload = body.put("op", operation).put("key", key).toString().toByteArray(Charsets.UTF_8)
            val connection = URL("https://lectory.example/api/lectory/mailbox/").openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "GestaltLectoryAndroid/1.9.4")
            // The payload length is known in advance, so it is sent with a Content-Length instead
            // of being buffered.
            connection.setFixedLengthStreamingMode(payload.size)
            try {
                connection.outputStream.use { it.write(payload) }
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) throw MailFailure(status)
                JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }

    private suspend fun read(before: Boolean = false) {
        val params = JSONObject()
        // Paging backwards uses the oldest loaded id as a cursor. loadOlder guarantees that
        // messages is not empty here.
        if (before) params.put("before", messages.first().id)
        val response = request("read", params)
        val array = response.getJSONArray("messages")
        val loaded = buildList(array.length()) {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    MailMessage(
                        id = item.getLong("id"),
                        fromAdmin = item.getString("sender") == "admin",
                        body = item.getString("body"),
                        createdAt = item.optString("created_at")
                    )
                )
            }
        }
        // A refresh page that starts after the newest loaded message while the server has older
        // ones may leave a gap, so the list starts anew from that page.
        if (!before && response.getBoolean("has_older") &&
            (loaded.firstOrNull()?.id ?: 0L) > (messages.lastOrNull()?.id ?: Long.MAX_VALUE)
        ) messages = emptyList()
        // This is captured before the merge. For example, with [5,6] loaded, a response [4,5]
        // merges to [4,5,6] and updates hasOlder, but a response [7,8] without older messages
        // leaves hasOlder unchanged.
        val oldestKnown = messages.firstOrNull()?.id
        messages = (messages + loaded).distinctBy { it.id }.sortedBy { it.id }
        // При обычном обновлении признак верен, только если ответ стыкуется с уже загруженными сообщениями.
        if (before || oldestKnown == null || (loaded.firstOrNull()?.id ?: Long.MAX_VALUE) <= oldestKnown) {
            hasOlder = response.getBoolean("has_older")
        }
        if (!before) {
            // Only a normal refresh advances the marker, and the file is rewritten only when it
            // grows. Example: with lastRead 4 and admin ids 3 and 9 in that order, the marker
            // becomes 9.
            val maxReply = loaded.lastOrNull { it.fromAdmin }?.id ?: 0L
            if (maxReply > lastRead) {
                lastRead = maxReply
                persist()
            }
            unread = response.getLong("latest_reply") > lastRead
        }
    }

    suspend fun refresh(markRead: Boolean, showErrors: Boolean) {
        mutex.withLock {
            // Without a key there is nothing to poll. This returns before any request is made.
            if (key.isBlank() && !markRead) return
            try {
                if (key.isBlank()) {
                    key = generateKey()
                }
                if (markRead) {
                    read()
                } else {
                    // A status check updates only the unread flag and leaves the loaded messages
                    // untouched.
                    val status = request("status")
                    unread = status.getLong("latest_reply") > lastRead
                }
                unavailable = false
                if (showErrors) error = ""
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // Silent refreshes leave both error and unavailable as they were.
                if (showErrors) {
                    reportConnectionError(failure, "Не удалось загрузить переписку.")
                }
            }
        }
    }

    suspend fun loadOlder() {
        mutex.withLock {
            // This is a no-op until a read has reported older messages and there is a cursor to
            // page from.
            if (!hasOlder || messages.isEmpty()) return
            busy = true
            try {
                read(before = true)
                error = ""
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = "Не удалось загрузить предыдущие сообщения."
            } finally {
                busy = false
            }
        }
    }

    suspend fun send() {
        mutex.withLock {
            val body = draft.trim()
            if (body.isBlank()) return
            busy = true
            try {
                if (key.isEmpty()) key = generateKey()
                // Повторная отправка того же текста использует тот же request_id.
                if (pendingId.isBlank() || pendingBody != body) {
                    pendingId = UUID.randomUUID().toString()
                    pendingBody = body
                }
                // The pending pair is saved before the network call, so a failure or process death
                // keeps the same request_id for the next attempt.
                persist()
                val response = request(
                    "send",
                    JSONObject().put("body", body).put("request_id", pendingId)
                )
                // A false ok throws an IllegalStateException, which is handled like a connection
                // failure, and the draft is kept.
                check(response.getBoolean("ok"))
                pendingId = ""
                pendingBody = ""
                draft = ""
                persist()
                error = ""
                // The send is already confirmed at this point, so a failed reload only changes the
                // message and does not restore the draft.
                try {
                    read()
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    error = "Сообщение отправлено. Не удалось обновить переписку."
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                reportConnectionError(failure, "Не удалось подтвердить отправку. Нажмите «Отправить» ещё раз.")
            } finally {
                busy = false
            }
        }
    }

    private fun generateKey(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // Produces 32 random bytes as 64 hex characters, matching the pattern accepted on load.
        // Masking with 0xff turns byte -128 into "80" rather than "ffffff80".
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Every failure rewrites unavailable. Only 404, 405 and 503 set it, and 429 gets its own
     * message without setting it.
     */
    private fun reportConnectionError(error: Exception, default: String) {
        val status = (error as? MailFailure)?.status
        // Эти статусы означают, что переписка на сервере недоступна.
        unavailable = status == HttpURLConnection.HTTP_NOT_FOUND ||
            status == HttpURLConnection.HTTP_BAD_METHOD ||
            status == HttpURLConnection.HTTP_UNAVAILABLE
        this.error = when (status) {
            HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_BAD_METHOD ->
                "Переписка ещё не подключена на сайте."
            HttpURLConnection.HTTP_UNAVAILABLE ->
                "Переписка временно недоступна."
            429 -> "Слишком много сообщений. Попробуйте позже."
            else -> default
        }
    }

    /**
     * Carries the HTTP status from request so that reportConnectionError can tell server responses
     * apart from I/O failures.
     */
    private class MailFailure(val status: Int) : Exception()
}

/*
 * Shows a chat-style conversation with the administrator, driven entirely by the state of a
 * LectoryMailbox object: its messages, draft, error text and busy, hasOlder and unavailable flags.
 * Refresh, load-older and send actions run inside coroutines launched from the composition's
 * scope, and the screen re-reads the mailbox state when it recomposes. Server timestamps are
 * converted to the device time zone by formatMailboxDate before they are displayed.
 */
// Server timestamps are UTC; any malformed input yields an empty string.
fun formatMailboxDate(value: String, zone: TimeZone = TimeZone.getDefault()): String = runCatching {
    // SimpleDateFormat.parse(String) stops at the end of the pattern and ignores trailing
    // characters, so this exact-length check is what rejects inputs with extra suffixes such as
    // fractional seconds; the exception is absorbed by runCatching.
    require(value.length == 19)
    val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply {
        // Non-lenient parsing makes out-of-range fields, such as month 13, throw instead of
        // rolling over into the next year.
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }.parse(value)
    // The UTC instant is re-rendered in the given zone, so 21:30 UTC in a UTC+3 zone shows as
    // 00:30 on the following day.
    SimpleDateFormat("dd.MM.yy HH:mm", Locale.ROOT).apply { timeZone = zone }.format(parsed)
}.getOrDefault("")

@Composable
fun MailboxScreen(mailbox: LectoryMailbox, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val messages = mailbox.messages
    // Keying the effect on the newest id scrolls to the bottom only when a message appears at the
    // end; prepending older messages leaves this id unchanged, so the list is not pulled away from
    // what the user is reading.
    val latestMessageId = messages.lastOrNull()?.id
    LaunchedEffect(latestMessageId) {
        if (messages.isNotEmpty()) {
            // The "older" button takes the first slot when present.
            listState.scrollToItem(messages.lastIndex + if (mailbox.hasOlder) 1 else 0)
        }
    }
    Column(Modifier.fillMaxSize().imePadding().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Назад") }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { scope.launch { mailbox.refresh(markRead = true, showErrors = true) } }) { Icon(Icons.Default.Refresh, "Обновить") }
        }
        Text("Переписка с администратором", style = MaterialTheme.typography.headlineSmall)
        // The banner appears only above a non-empty list; when there are no messages, the error is
        // shown in the empty state below instead.
        if (messages.isNotEmpty() && mailbox.error.isNotBlank()) {
            Text(mailbox.error, color = MaterialTheme.colorScheme.error)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (mailbox.hasOlder) {
                // A fixed key keeps this button's slot distinct from the message keys.
                item("older") {
                    TextButton({ scope.launch { mailbox.loadOlder() } }, enabled = !mailbox.busy) {
                        Text("Загрузить более ранние")
                    }
                }
            }
            if (messages.isEmpty()) {
                item {
                    // An empty list with an error offers a retry; while busy, nothing is drawn, so
                    // "no messages" never flashes during loading.
                    if (mailbox.error.isNotEmpty()) LectoryEmptyState(
                        "Переписка недоступна",
                        mailbox.error,
                        "Повторить",
                        { scope.launch { mailbox.refresh(markRead = true, showErrors = true) } },
                    ) else if (!mailbox.busy) LectoryEmptyState("Сообщений пока нет")
                }
            }
            // Items are keyed by message id, so ids must be unique within the list.
            items(messages, key = { it.id }) { message ->
                val mine = !message.fromAdmin
                // Messages not from the administrator are the user's own and are shifted right
                // with a primary tint, while the rest are shifted left on surfaceVariant; each
                // bubble is 86% of the list width.
                Column(
                    Modifier.fillParentMaxWidth(0.86f)
                        .offset(x = if (mine) 16.dp else (-16).dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (mine) MaterialTheme.colorScheme.primary.copy(alpha = 0.13f) else MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Text(message.body, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        formatMailboxDate(message.createdAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Input is cut to 2,000 characters, so pasted longer text keeps only its beginning.
            OutlinedTextField(
                mailbox.draft,
                { mailbox.draft = it.take(2_000) },
                Modifier.weight(1f),
                enabled = !mailbox.busy,
                label = { Text("Сообщение администратору") },
                maxLines = 4,
            )
            // Send stays disabled while the mailbox is unavailable or busy, or when the draft is
            // empty or only whitespace.
            IconButton(
                { scope.launch { mailbox.send() } },
                enabled = !mailbox.unavailable && !mailbox.busy && mailbox.draft.isNotBlank(),
            ) { Icon(Icons.Default.Send, "Отправить") }
        }
    }
}
