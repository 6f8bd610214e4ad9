/*
 * Compose screens for the library: a settings panel, a bookmarks screen that groups bookmarks by
 * lecture, a collapsible bookmarks section for one lecture, and a dialog for editing a bookmark's
 * label. These composables hold only UI state: whether a group is expanded, whether a menu is
 * open, which bookmark is waiting to be deleted, and the draft label text. All data changes go out
 * through callbacks. Both list composables draw their rows with BookmarkEntry in BookmarkOrder.
 * Picking Delete on a row only stores that bookmark, and onRemove runs only after
 * DeleteBookmarkConfirmation is confirmed.
 */
package ru.tellera.gestaltlectory

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Audio marks first, then by position.
private val BookmarkOrder = compareBy<LectureBookmark>({ !it.audio }, { it.position })

/**
 * The caller owns theme, scale, working and status, so this panel shows only what it is given and
 * reports choices through callbacks; its only state is the theme menu's open flag.
 */
@Composable
fun LibrarySettings(
    theme: AppTheme,
    onTheme: (AppTheme) -> Unit,
    scale: Int,
    onScale: (Int) -> Unit,
    working: Boolean,
    status: String,
    onExport: () -> Unit,
    onImport: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Оформление", style = MaterialTheme.typography.titleLarge)
        var open by remember { mutableStateOf(false) }
        Box {
            OutlinedButton({ open = true }) { Text("Тема: ${theme.label}") }
            DropdownMenu(open, { open = false }) {
                AppTheme.entries.forEach { item ->
                    DropdownMenuItem({ Text(item.label) }, {
                        // The menu closes before onTheme runs, so it does not stay open while the
                        // new theme recomposes the screen.
                        open = false
                        onTheme(item)
                    })
                }
            }
        }
        Text("Размер шрифта: $scale%")
        // With range 90..120 and steps = 2 the slider stops at 90, 100, 110 and 120, and the
        // callback rounds to the nearest 10 as well. For example, a raw 104.3 becomes 10.43,
        // rounds to 10, and is sent as 100, so onScale only ever gets multiples of 10.
        Slider(
            scale.toFloat(),
            { onScale((it / 10f).roundToInt() * 10) },
            valueRange = 90f..120f,
            steps = 2
        )
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("Перенос на другой телефон", style = MaterialTheme.typography.titleLarge)
        // While working is true both buttons are disabled, so neither transfer can be started
        // again from here until the caller clears the flag.
        OutlinedButton(onExport, enabled = !working) { LectoryActionRow(R.drawable.ic_upload, "Экспортировать") }
        OutlinedButton(onImport, enabled = !working) { LectoryActionRow(R.drawable.ic_download, "Импортировать") }
        if (working) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A blank status hides the text line completely instead of leaving an empty row.
        if (status.isNotBlank()) Text(status)
    }
}

@Composable
fun BookmarksScreen(
    marks: List<LectureBookmark>,
    onOpen: (LectureBookmark) -> Unit,
    onEdit: (LectureBookmark) -> Unit,
    onRemove: (LectureBookmark) -> Unit,
    audioTime: (Int) -> String,
    onCatalog: () -> Unit,
    onShareQuote: (LectureBookmark) -> Unit
) {
    // A non-null value here is the bookmark waiting for delete confirmation; the dialog below
    // reads it.
    var toDelete by remember { mutableStateOf<LectureBookmark?>(null) }
    // The map is keyed by lectureId, and a missing key counts as collapsed, so every group starts
    // closed. It is remembered without a key, so open groups stay open when marks changes.
    val expanded = remember { mutableStateMapOf<Int, Boolean>() }
    // groupBy keeps the order in which each lectureId first appears in marks. The grouping is
    // rebuilt only when a different marks list is passed in.
    val grouped = remember(marks) { marks.groupBy { it.lectureId } }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 20.dp)
    ) {
        // This first item always exists: it shows the lecture and record counts, or an empty state
        // with a catalog button when there are no bookmarks.
        item {
            if (marks.isNotEmpty()) Text(
                "Лекций: ${grouped.size} · Записей: ${marks.size}",
                Modifier.padding(bottom = 14.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            else LectoryEmptyState("Закладок пока нет", action = "Открыть каталог", onAction = onCatalog)
        }
        grouped.forEach { (lectureId, group) ->
            val opened = expanded[lectureId] == true
            // The "lecture:" and "gap:" prefixes keep header and spacer keys distinct from each
            // other. Bookmark rows use their own id as the key, and LazyColumn requires every key
            // to be unique.
            item(key = "lecture:$lectureId") {
                // The group title comes from its first bookmark. Groups made by groupBy are never
                // empty, so first() cannot fail here.
                BookmarkGroupHeader(group.first().title, group.size, opened) { expanded[lectureId] = !opened }
            }
            // Rows are emitted only for expanded groups, and each expanded group is sorted again
            // on every composition.
            if (opened) items(group.sortedWith(BookmarkOrder), key = { it.id }) { mark ->
                BookmarkEntry(mark, audioTime, { onOpen(mark) }, { onEdit(mark) }, { toDelete = mark }) {
                    onShareQuote(mark)
                }
            }
            item(key = "gap:$lectureId") { Spacer(Modifier.height(16.dp)) }
        }
    }
    // The dialog sits outside the LazyColumn, so it does not depend on a row being scrolled into
    // view.
    DeleteBookmarkConfirmation(toDelete, { toDelete = null }, onRemove)
}

/**
 * Works like one group of BookmarksScreen, but in a plain Column: when expanded, every sorted
 * entry is composed at once. It starts collapsed and keeps its own pending-delete state.
 */
@Composable
fun LectureBookmarksSection(
    marks: List<LectureBookmark>,
    onOpen: (LectureBookmark) -> Unit,
    onEdit: (LectureBookmark) -> Unit,
    onRemove: (LectureBookmark) -> Unit,
    audioTime: (Int) -> String,
    onShareQuote: (LectureBookmark) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    var toDelete by remember { mutableStateOf<LectureBookmark?>(null) }
    Column(Modifier.fillMaxWidth()) {
        BookmarkGroupHeader("Закладки и цитаты", marks.size, expanded) { expanded = !expanded }
        if (expanded) marks.sortedWith(BookmarkOrder).forEach { mark ->
            BookmarkEntry(mark, audioTime, { onOpen(mark) }, { onEdit(mark) }, { toDelete = mark }) {
                onShareQuote(mark)
            }
        }
    }
    DeleteBookmarkConfirmation(toDelete, { toDelete = null }, onRemove)
}

/**
 * The whole header surface is the toggle target; the arrow and its content description switch with
 * expanded.
 */
@Composable
private fun BookmarkGroupHeader(title: String, count: Int, expanded: Boolean, onToggle: () -> Unit) {
    Surface(
        onClick = onToggle,
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                count.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowRight,
                contentDescription = if (expanded) "Свернуть записи" else "Показать записи",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Shows one bookmark row. Tapping the row body calls onOpen, and the trailing menu holds the edit,
 * copy, share and delete actions.
 */
@Composable
internal fun BookmarkEntry(
    mark: LectureBookmark,
    audioTime: (Int) -> String,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit
) {
    // The open flag is keyed by mark.id, so it resets when this entry is reused for a different
    // bookmark.
    var menuOpen by remember(mark.id) { mutableStateOf(false) }
    // The ClipboardManager is looked up from the Context only when Copy is tapped.
    val context = LocalContext.current
    val accent = MaterialTheme.colorScheme.primary
    // The audio check comes first, so a bookmark with audio set is labelled as audio even if
    // isQuote is also true. Only audio labels include the formatted position.
    val kind = when {
        mark.audio -> "Аудио · ${audioTime(mark.position)}"
        mark.isQuote -> "Цитата"
        else -> "Место в тексте"
    }
    Row(Modifier.fillMaxWidth().padding(start = 9.dp), verticalAlignment = Alignment.Top) {
        // Only this inner row is clickable, so taps on the menu button do not also open the
        // bookmark.
        Row(
            Modifier.weight(1f).clickable(onClick = onOpen).padding(horizontal = 4.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                Modifier.size(30.dp).background(accent.copy(alpha = .1f), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center
            ) {
                if (mark.audio) Icon(
                    Icons.Filled.PlayArrow,
                    null,
                    Modifier.size(18.dp),
                    tint = accent
                ) else Icon(
                    painterResource(if (mark.isQuote) R.drawable.ic_quote else R.drawable.ic_bookmark),
                    null,
                    Modifier.size(17.dp),
                    tint = accent
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    kind,
                    color = accent,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge
                )
                if (mark.note.isNotBlank()) Text(
                    mark.note,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Quote text appears in guillemets only for quotes; for other bookmarks the stored
                // text is shown as it is. The display is cut off after three lines.
                if (mark.quote.isNotBlank()) Text(
                    if (mark.isQuote) "«${mark.quote}»" else mark.quote,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Box {
            IconButton({ menuOpen = true }) {
                Icon(LectoryIcons.More, "Действия со строкой")
            }
            DropdownMenu(menuOpen, { menuOpen = false }) {
                DropdownMenuItem({ Text("Подпись") }, {
                    menuOpen = false
                    onEdit()
                })
                // Copy and Share appear only for quotes.
                if (mark.isQuote) {
                    DropdownMenuItem({ Text("Скопировать цитату") }, {
                        menuOpen = false
                        val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The full mark.quote is copied, not the three-line version shown in the
                        // row.
                        clip.setPrimaryClip(ClipData.newPlainText("Цитата", mark.quote))
                    })
                    DropdownMenuItem({ Text("Поделиться цитатой") }, {
                        menuOpen = false
                        onShare()
                    })
                }
                DropdownMenuItem({ Text("Удалить") }, {
                    menuOpen = false
                    onDelete()
                })
            }
        }
    }
    HorizontalDivider(
        Modifier.padding(start = 51.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .65f)
    )
}

/**
 * Renders nothing when mark is null. Confirming first calls onDismiss, which clears the pending
 * bookmark, then calls onRemove with the bookmark captured in it, so removal still gets the right
 * item.
 */
@Composable
private fun DeleteBookmarkConfirmation(
    mark: LectureBookmark?,
    onDismiss: () -> Unit,
    onRemove: (LectureBookmark) -> Unit
) {
    mark?.let {
        AlertDialog(
            onDismiss,
            confirmButton = { TextButton({ onDismiss(); onRemove(it) }) { Text("Удалить") } },
            dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
            title = { Text(if (it.isQuote) "Удалить цитату?" else "Удалить закладку?") }
        )
    }
}

/**
 * Saving calls only onSave with a copy that has the trimmed note, and closing the dialog is left
 * to the caller. Cancel and outside taps call onDismiss.
 */
@Composable
fun BookmarkLabel(
    mark: LectureBookmark,
    onDismiss: () -> Unit,
    onSave: (LectureBookmark) -> Unit
) {
    // The draft is keyed by mark.id, so it survives recompositions for the same bookmark and
    // resets when another bookmark is edited. Input is cut to 500 characters as it is typed.
    var note by remember(mark.id) { mutableStateOf(mark.note) }
    AlertDialog(
        onDismiss,
        confirmButton = {
            TextButton({ onSave(mark.copy(note = note.trim())) }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text(if (mark.isQuote) "Подпись к цитате" else "Подпись к закладке") },
        text = {
            OutlinedTextField(note, { note = it.take(500) }, label = { Text("Подпись") }, maxLines = 5)
        }
    )
}
