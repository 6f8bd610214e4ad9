/*
 * The routes of Screen besides the catalog: a lecture's page, its reader, the listening archive,
 * the downloaded lectures, news and the about page. Their texts and content slots come from the
 * StaticContent of the first screens; data and actions come from the app's parts.
 */
package ru.tellera.gestaltlectory

import android.app.Activity
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opened in an outside app by the privacy button on the About page.
 */
private const val PrivacyUrl = "https://lectory.example/privacy/"

/**
 * Each reader theme gives fixed colors for the background, the toolbar panel, the text, muted text
 * and highlighted matches.
 */
private fun readerColors(theme: ReaderTheme) = when (theme) {
    ReaderTheme.Light -> ReaderColors(Color.White, Color(0xFFEEF1EC), Color(0xFF202724), Color(0xFF4F5C55), Color(0xFFB9E0D1))
    ReaderTheme.Sepia -> ReaderColors(Color(0xFFF4ECD8), Color(0xFFE8DDC3), Color(0xFF3B3024), Color(0xFF6B5D49), Color(0xFFE6CF98))
    ReaderTheme.Dark -> ReaderColors(Color(0xFF151917), Color(0xFF222925), Color(0xFFE3E9E5), Color(0xFFA3B0A8), Color(0xFF2F6153))
}

/**
 * The shell creates a new instance on every composition, so these lists are the values of that
 * composition; a change reaches the screens through onChanged and the next rebuild.
 */
internal class LectureScreens(
    private val parts: AppParts,
    private val favorites: Set<Int>,
    private val offline: List<OfflineLecture>,
    private val jobs: List<DownloadJob>,
    private val marks: List<LectureBookmark>,
    private val onChanged: () -> Unit,
    private val onOpen: (Int) -> Unit,
    private val onBack: () -> Unit,
    private val onPlay: (Lecture) -> Unit,
    private val onEditMark: (LectureBookmark) -> Unit,
) {
    /**
     * Computed once per instance from the offline list, and used for the delete and downloaded
     * marks.
     */
    private val downloadedIds = offline.map { it.id }.toSet()

    @Composable
    fun Detail(id: Int, requestNotificationPermission: () -> Unit, onRead: (Int) -> Unit, onMark: (LectureBookmark) -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Starts from the catalog or downloaded copy so the page shows at once; keyed on id so
        // another lecture starts fresh.
        var lecture by remember(id) { mutableStateOf(parts.lecture(id)) }
        var failed by remember(id) { mutableStateOf(false) }
        var picking by remember { mutableStateOf(false) }
        // The full record from the server replaces the initial copy and is then passed to
        // trackLectureOpen; a cancellation is rethrown so leaving the page is not treated as a
        // failed load.
        LaunchedEffect(id) {
            try {
                val full = parts.api.lecture(id)
                lecture = full
                trackLectureOpen(parts.api, full, parts.store)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Without the server a downloaded lecture still opens from its saved copy.
                parts.downloads.library.lecture(id)?.let { lecture = it.toLecture() }
                // The page counts as failed only when neither the server nor a saved copy gave a
                // lecture; a catalog copy shown from the start also keeps it from failing.
                failed = lecture == null
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TextButton(onBack, content = StaticContent.DetailBackLabel)
            val current = lecture
            // With no lecture yet, the page shows a spinner while the load is pending and an empty
            // state once it has failed.
            if (current == null) {
                if (failed) LectoryEmptyState("Лекция недоступна", "Нет соединения с сервером") else CircularProgressIndicator()
                return@Column
            }
            Text("Лекция №${current.id}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            Text(current.displayTitle, style = MaterialTheme.typography.headlineSmall.copy(fontFamily = LectureTitle.fontFamily))
            if (current.subtitle.isNotBlank()) Text(current.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (current.location.isNotBlank()) Text(current.location, style = MaterialTheme.typography.bodySmall)
            if (current.summary.isNotBlank()) Text(current.summary)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ onPlay(current) }, content = StaticContent.ListenLabel)
                // Reading is offered when the lecture has an article flag or already carries
                // article text.
                if (current.hasArticle || current.articleText.isNotBlank()) {
                    OutlinedButton({ onRead(current.id) }, content = StaticContent.ReadLabel)
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.Center) {
                val favorite = current.id in favorites
                IconButton({ parts.store.toggleFavorite(current.id); onChanged() }) {
                    Icon(if (favorite) Icons.Filled.Star else Icons.Filled.StarBorder, if (favorite) "Убрать из избранного" else "В избранное")
                }
                TextButton({ picking = true }) { Text("В подборку") }
                val job = jobs.find { it.id == current.id }
                when {
                    current.id in downloadedIds -> TextButton(
                        { parts.downloads.library.delete(current.id); onChanged() },
                        content = StaticContent.DeleteOfflineCopyLabel,
                    )
                    job != null -> {
                        Text(job.label(), Modifier.align(Alignment.CenterVertically))
                        TextButton({ parts.downloads.cancel(current.id) }) { Text("Отменить загрузку") }
                    }
                    else -> TextButton({
                        requestNotificationPermission()
                        // A failed enqueue is swallowed, so the button stays as it was.
                        scope.launch { runCatching { parts.downloads.enqueue(current.id, current.displayTitle) } }
                    }) { Text("Скачать") }
                }
                if (current.sourceUrl.isNotBlank()) {
                    TextButton({ openExternalUrl(context, current.sourceUrl) }, content = StaticContent.SourceLabel)
                }
            }
            // Only this lecture's bookmarks are listed here; deleting one removes it from the
            // library and bumps revision.
            val own = marks.filter { it.lectureId == current.id }
            if (own.isNotEmpty()) LectureBookmarksSection(
                own, onMark, onEditMark, { parts.library.remove(it.id); onChanged() }, ::formatTime,
            ) { shareQuote(context, it) }
            // Related means the same author or the same event; because && binds tighter than ||, a
            // blank event never matches, and at most 12 other lectures from the loaded snapshot
            // are kept.
            val related = HomeStateRepository.snapshot?.items.orEmpty().filter {
                it.id != current.id && (it.authors.any(current.authors::contains) || current.event.isNotBlank() && it.event == current.event)
            }.take(12)
            Text("Похожие лекции", style = MaterialTheme.typography.titleMedium)
            // The related list is capped at 420dp inside the scrolling page.
            Box(Modifier.heightIn(max = 420.dp)) {
                RelatedLectures(related, favorites, downloadedIds, HomeStateRepository.newIds, "Похожих лекций нет") { onOpen(it.id) }
            }
        }
        val shown = lecture
        // The picker gets a count of 1 because only this lecture is added; adding to an existing
        // collection skips the id if it is already there.
        if (picking && shown != null) CollectionPicker(
            parts.library.collections(),
            1,
            onDismiss = { picking = false },
            onExisting = {
                parts.library.saveCollection(it.copy(lectures = (it.lectures + shown.id).distinct()))
                picking = false
                onChanged()
            },
            onCreate = {
                parts.library.saveCollection(LectureCollection(name = it, lectures = listOf(shown.id)))
                picking = false
                onChanged()
            },
        )
    }

    @Composable
    fun Reader(id: Int, mark: LectureBookmark?) {
        val context = LocalContext.current
        // Keyed on id, like raw, so opening another lecture starts loading again.
        var lecture by remember(id) { mutableStateOf(parts.lecture(id)) }
        // Null means still loading; an empty string means no text was found.
        var raw by remember(id) { mutableStateOf<String?>(null) }
        LaunchedEffect(id) {
            // A downloaded text needs no server.
            val saved = withContext(Dispatchers.IO) { parts.downloads.library.text(id) }
            // The saved text is used if present; otherwise the article comes from the server,
            // which also updates the title, and a failure gives an empty string, so the page ends
            // in the empty state.
            raw = saved.ifBlank {
                runCatching { parts.api.lecture(id).also { lecture = it }.articleText }.getOrDefault("")
            }
        }
        // Keeps the screen on while the reader is open and passes the earlier state of the flag to
        // the disposable.
        DisposableEffect(Unit) {
            val window = (context as? Activity)?.window
            val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            val had = window != null && window.attributes.flags and flag != 0
            window?.addFlags(flag)
            WindowFlagDisposable(had, window, flag)
        }
        Column(Modifier.fillMaxSize().background(readerColors(parts.readerTheme).background)) {
            LectorySectionHeader(lecture?.displayTitle.orEmpty(), onBack)
            val text = raw
            val shown = lecture
            when {
                text == null -> CircularProgressIndicator(Modifier.padding(24.dp))
                text.isBlank() || shown == null -> LectoryEmptyState("Текст недоступен", "Нет соединения с сервером")
                else -> ReaderBody(shown, text, mark)
            }
        }
    }

    @Composable
    private fun ReaderBody(lecture: Lecture, raw: String, mark: LectureBookmark?) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // The parsed document has its own display text; offsets into the raw text have to go
        // through displayOffset before use on the screen.
        val doc = remember(raw) { ReaderDocument(raw) }
        val colors = readerColors(parts.readerTheme)
        val scroll = rememberScrollState()
        var themes by remember { mutableStateOf(false) }
        var finding by remember { mutableStateOf(false) }
        var query by remember { mutableStateOf("") }
        // Null means no search has been run yet; search state, the current match, the selection
        // and the layout reset when the text changes.
        var matches by remember(doc) { mutableStateOf<List<IntRange>?>(null) }
        var current by remember(doc) { mutableIntStateOf(0) }
        var selection by remember(doc) { mutableStateOf(TextRange.Zero) }
        var layout by remember(doc) { mutableStateOf<TextLayoutResult?>(null) }
        // The pixel top of the line that holds a display offset; it returns 0 before the first
        // layout.
        fun lineTop(displayOffset: Int): Int = layout?.let { it.getLineTop(it.getLineForOffset(displayOffset)).toInt() } ?: 0
        fun show(match: Int) {
            // An index without a match does nothing, so show(0) after a search with no results
            // leaves the scroll where it is.
            val range = matches?.getOrNull(match) ?: return
            current = match
            scope.launch { scroll.animateScrollTo(lineTop(range.first)) }
        }
        fun saved(bookmark: LectureBookmark, message: String) {
            val stored = parts.library.save(bookmark)
            if (stored) onChanged()
            Toast.makeText(context, if (stored) message else "Не удалось сохранить", Toast.LENGTH_SHORT).show()
        }
        // Keyed on whether a layout exists, because line positions are needed to scroll; once it
        // runs, the scroll collection below never returns.
        LaunchedEffect(layout != null) {
            if (layout == null) return@LaunchedEffect
            // An opened bookmark scrolls to its passage, found again even if the text changed
            // around it; otherwise reading goes on where it stopped.
            val passage = mark?.passageIn(raw)
            if (passage != null) {
                // The passage's end is inclusive, so one is added before mapping, which makes the
                // selection end exclusive.
                val start = doc.displayOffset(passage.first)
                selection = TextRange(start, doc.displayOffset(passage.last + 1))
                scroll.scrollTo(lineTop(start))
            } else {
                // Without a mark, the reader goes back to the saved scroll position of this
                // lecture.
                scroll.scrollTo(parts.store.readerScroll(lecture.id))
            }
            // Saving starts only after the first scroll, so the restored position is set before
            // any new value is recorded.
            snapshotFlow { scroll.value to scroll.maxValue }.collect(ReaderScrollCollector(parts.store, lecture))
        }
        Row(
            Modifier.fillMaxWidth().background(colors.panel).horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                TextButton({ themes = true }) { Text(parts.readerTheme.label, color = colors.text) }
                DropdownMenu(themes, { themes = false }) {
                    ReaderTheme.entries.forEach { DropdownMenuItem({ Text(it.label) }, { parts.readerTheme = it; themes = false }) }
                }
            }
            // Each press moves to the next typeface and wraps from the last one back to the first;
            // spacing below works the same way.
            TextButton({ parts.readerTypeface = ReaderTypeface.entries[(parts.readerTypeface.ordinal + 1) % ReaderTypeface.entries.size] }) {
                Text(parts.readerTypeface.label, color = colors.text)
            }
            TextButton({ parts.readerSpacing = ReaderSpacing.entries[(parts.readerSpacing.ordinal + 1) % ReaderSpacing.entries.size] }) {
                Text(parts.readerSpacing.label, color = colors.text)
            }
            TextButton({ finding = !finding }) { Text("Поиск", color = colors.text) }
            TextButton({
                // The character at the top edge of the visible area, taken from the layout; it is
                // 0 before the first layout.
                val top = layout?.getOffsetForPosition(Offset(0f, scroll.value.toFloat())) ?: 0
                // The bookmark covers up to 120 characters from the visible top, cut off at the
                // end of the text, and its quote keeps at most 160 characters.
                val (start, quote) = doc.selection(top, minOf(top + 120, doc.text.length))
                saved(LectureBookmark(lectureId = lecture.id, title = lecture.displayTitle, audio = false, position = start, quote = quote.take(160)), "Закладка добавлена")
            }) { Text("Закладка", color = colors.text) }
            TextButton({
                // The quote button is enabled only while the selection is not empty, and the quote
                // is cut to the bookmark's limit.
                val (start, quote) = doc.selection(selection.min, selection.max)
                saved(
                    LectureBookmark(
                        lectureId = lecture.id, title = lecture.displayTitle, audio = false, position = start,
                        quote = quote.take(LectureBookmark.MaxQuoteChars), isQuote = true,
                    ),
                    "Цитата сохранена",
                )
            }, enabled = !selection.collapsed) { Text("Цитата", color = colors.text) }
        }
        if (finding) Row(Modifier.fillMaxWidth().background(colors.panel).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("Найти в тексте") }, singleLine = true)
            // A new search always jumps to the first match, if there is one.
            TextButton({ matches = doc.find(query); show(0) }, content = StaticContent.FindLabel)
            matches?.let { found ->
                if (found.isEmpty()) Text("Нет совпадений", color = colors.muted)
                else {
                    // The counter is one-based: the first match reads 1.
                    Text("${current + 1} из ${found.size}", color = colors.muted)
                    // Moving to the next match wraps around: with 3 matches, the third one moves
                    // to the first.
                    IconButton({ show((current + 1) % found.size) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Следующее совпадение") }
                }
            }
        }
        // The current match is fully highlighted and the others at 0.45 alpha; the IntRange end is
        // inclusive, so one is added for addStyle's exclusive end.
        val text = remember(doc, matches, current, colors) {
            buildAnnotatedString {
                append(doc.text)
                matches?.forEachIndexed { index, range ->
                    addStyle(SpanStyle(background = colors.selected.copy(alpha = if (index == current) 1f else 0.45f)), range.first, range.last + 1)
                }
            }
        }
        Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
            // A read-only text field lets the reader select text; the selection is kept in state
            // for the quote button, and the layout is stored for scrolling and bookmarks.
            BasicTextField(
                TextFieldValue(text, selection),
                { selection = it.selection },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("reader-text"),
                readOnly = true,
                textStyle = TextStyle(
                    color = colors.text,
                    fontFamily = parts.readerTypeface.family,
                    fontSize = 17.sp,
                    lineHeight = (17 + parts.readerSpacing.extra).sp,
                ),
                onTextLayout = { layout = it },
            )
        }
    }

    @Composable
    fun Archive() {
        // The list is built once per visit and is not rebuilt while the archive stays open.
        val heard = remember {
            parts.store.history().mapNotNull { id -> parts.lecture(id)?.let { it to parts.progress(id) } }.filter { it.second.listened }
        }
        Column(Modifier.fillMaxSize()) {
            TextButton(onBack, content = StaticContent.BackLabel)
            LazyColumn(Modifier.fillMaxSize()) {
                item(content = StaticContent.ArchiveHeader)
                if (heard.isEmpty()) item(content = StaticContent.ArchiveEmptyText)
                // The history order is kept, and only lectures counted as listened are shown; a
                // lecture without a progress fraction gets no progress bar.
                items(heard, key = { it.first.id }) { (lecture, progress) ->
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        LectureCard(
                            lecture,
                            isFavorite = lecture.id in favorites,
                            onClick = { onOpen(lecture.id) },
                            isDownloaded = lecture.id in downloadedIds,
                            progress = progress.fraction?.let { fraction -> { ProgressBar(fraction, "Прослушано") } },
                        )
                    }
                }
                item(content = StaticContent.ArchiveEndSpacer)
            }
        }
    }

    @Composable
    fun Offline() {
        Column(Modifier.fillMaxSize()) {
            TextButton(onBack, content = StaticContent.BackLabel)
            LazyColumn(Modifier.fillMaxSize()) {
                item(content = StaticContent.OfflineHeader)
                if (offline.isEmpty()) item(content = StaticContent.OfflineEmptyText)
                items(offline, key = { it.id }) { lecture ->
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        // Downloaded lectures are drawn from their saved copy, so they open
                        // without the catalog.
                        LectureCard(lecture.toLecture(), isFavorite = lecture.id in favorites, onClick = { onOpen(lecture.id) }, isDownloaded = true)
                        Row {
                            TextButton({ onOpen(lecture.id) }, content = StaticContent.OpenLabel)
                            // Deleting bumps the change counter, and the shell's next rebuild
                            // removes the lecture from this list.
                            TextButton(
                                { parts.downloads.library.delete(lecture.id); onChanged() },
                                content = StaticContent.DeleteLabel,
                            )
                        }
                    }
                }
                item(content = StaticContent.OfflineEndSpacer)
            }
        }
    }

    @Composable
    fun News(items: List<AppNews>, loading: Boolean, error: Boolean, onRefresh: () -> Unit, onSeen: (Set<Int>) -> Unit) {
        val context = LocalContext.current
        // The list on screen counts as read.
        LaunchedEffect(items) { if (items.isNotEmpty()) onSeen(items.map { it.id }.toSet()) }
        Column(Modifier.fillMaxSize()) {
            LectorySectionHeader("Новости", onBack)
            LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { TextButton(onRefresh, enabled = !loading, content = StaticContent.RefreshLabel) }
                if (loading) item(content = StaticContent.NewsLoadingIndicator)
                if (error) item(content = StaticContent.NewsErrorText)
                // The empty text shows only when nothing is loading and no error is shown.
                if (items.isEmpty() && !loading && !error) item(content = StaticContent.NoNewsText)
                items(items, key = { it.id }) { item ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(item.date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        Text(item.title, style = MaterialTheme.typography.titleMedium)
                        Text(item.body)
                        if (item.link.isNotBlank()) TextButton(OpenNewsLink(context, item), content = StaticContent.DetailsLabel)
                    }
                }
                item(content = StaticContent.NewsEndSpacer)
            }
        }
    }

    @Composable
    fun About() {
        val context = LocalContext.current
        // The saved text shows at once; a fetched config replaces it.
        var about by remember { mutableStateOf(parts.store.appAbout()) }
        var failed by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            runCatching { parts.api.appConfig() }
                .onSuccess {
                    // HTML is preferred and plain text is the fallback; the screen then reads the
                    // value back from the store.
                    parts.store.saveAppAbout(it.aboutHtml.ifBlank { it.aboutText })
                    about = parts.store.appAbout()
                }
                .onFailure { failed = true }
        }
        Column(Modifier.fillMaxSize()) {
            LectorySectionHeader("О проекте", onBack)
            Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Saved text wins over the error, so a failed fetch shows the error only when
                // nothing was saved before.
                when {
                    about.isNotBlank() -> Text(AnnotatedString.fromHtml(about))
                    failed -> Text("Нет соединения с сервером", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> CircularProgressIndicator()
                }
                // The privacy button is shown in every state, loaded or not.
                TextButton({ openExternalUrl(context, PrivacyUrl) }, content = StaticContent.PrivacyPolicyLabel)
            }
        }
    }
}
