/*
 * Shows a chat-style conversation with the administrator, driven entirely by the state of a
 * LectoryMailbox object: its messages, draft, error text and busy, hasOlder and unavailable flags.
 * Refresh, load-older and send actions run inside coroutines launched from the composition's
 * scope, and the screen re-reads the mailbox state when it recomposes. Server timestamps are
 * converted to the device time zone by formatMailboxDate before they are displayed.
 */
package ru.tellera.gestaltlectory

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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.launch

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
    SimpleDateFormat("dd.MM.yy HH:mm", Locale.ROOT).apply { timeZone = zone }.format(parsed!!)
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
            IconButton(onClick = { scope.launch { mailbox.refresh() } }) { Icon(Icons.Default.Refresh, "Обновить") }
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
                        { scope.launch { mailbox.refresh() } },
                    ) else if (!mailbox.busy) LectoryEmptyState("Сообщений пока нет")
                }
            }
            // Items are keyed by message id, so ids must be unique within the list.
            items(messages, key = { it.id }) { message ->
                val mine = message.direction == "user_to_admin"
                // Messages in the user_to_admin direction are the user's own and are shifted right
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
                    Text(message.text, style = MaterialTheme.typography.bodyMedium)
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
