/*
 * Builds the catalog screen: a search row, then either a filter chip strip or a selection bar,
 * then a pull-to-refresh lecture list, plus a helper that finds which lecture ids appeared between
 * two catalog snapshots. The composable holds no catalog data. Every value arrives as a parameter
 * and every change leaves through a callback. Only three things are local: which facet dialog is
 * open, whether the end-of-list button is shown, and the remembered long-query flag. A non-null
 * picked set switches to selection mode, which swaps the chips for a counter with cancel and save,
 * hides the resume card, browse actions and load-more footer, and passes the selection to every
 * card.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Ids of lectures present in the updated snapshot but missing from the previous one.
internal fun addedCatalogIds(
    previous: CatalogSnapshot?,
    updated: CatalogSnapshot,
): Set<Int> {
    // A null previous means there is nothing to compare against, so a first load marks nothing as
    // new; an identical instance cannot contain new ids, so the scan is skipped.
    if (previous == null || previous === updated) return emptySet()
    // Only updated is walked, so ids that were removed are never reported. For example, previous
    // ids 1,2 and updated ids 1,2,3 give {3}, and an empty updated list gives an empty set.
    return updated.items.asSequence()
        .map { it.id }
        .filter { previous.get(it) == null }
        .toSet()
}

/**
 * Callers that omit onReset get HomeStateRepository.reset. onOffline and onDismissResume stay null
 * unless supplied, which changes the error panel's action and what is passed to the resume card.
 */
@Composable
internal fun CatalogFeed(
    query: String,
    onQuery: (String) -> Unit,
    onSearch: () -> Unit,
    onHelp: () -> Unit,
    filters: CatalogFilters,
    onFilters: (CatalogFilters) -> Unit,
    facets: CatalogFacets?,
    newestFirst: Boolean,
    onOrder: (Boolean) -> Unit,
    onAuthors: () -> Unit,
    newCount: Int,
    onNew: () -> Unit,
    resume: ContinueLecture?,
    onResume: (Lecture) -> Unit,
    onRandom: () -> Unit,
    refreshing: Boolean,
    loading: Boolean,
    error: String,
    onRefresh: () -> Unit,
    lectures: List<Lecture>,
    listState: LazyListState,
    onMore: () -> Unit,
    favoriteIds: Set<Int>,
    downloadedIds: Set<Int>,
    newIds: Set<Int>,
    progress: (Int) -> LectureProgress?,
    picked: Set<Int>?,
    onPick: (Int) -> Unit,
    onStopPicking: () -> Unit,
    onSaveSelection: () -> Unit,
    onOpen: (Lecture) -> Unit,
    onReset: () -> Unit = HomeStateRepository::reset,
    onOffline: (() -> Unit)? = null,
    onDismissResume: ((ContinueLecture) -> Unit)? = null,
) {
    val focusManager = LocalFocusManager.current
    // Clearing focus before onSearch takes focus off the text field, so the keyboard closes
    // whether the search comes from the IME action or the search button.
    val search = {
        focusManager.clearFocus()
        onSearch()
    }
    // Keyed on query, so the word split reruns only when the text changes. Four or more words show
    // the hint below the search row.
    val longQuery = remember(query) { catalogWords(query).size > CatalogSearchWordLimit }
    // Null means no facet dialog is open. A chip sets it, and both dismissing and choosing a value
    // set it back to null.
    var activeFacet by remember { mutableStateOf<Facet?>(null) }
    // Every reset path sets this back to false, so a fresh list starts without the end-of-list
    // button.
    var reachedEnd by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 5.dp, end = 8.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CompactSearchField(
                query,
                onQuery,
                search,
                Modifier.weight(1f),
            )
            // The clear button appears only for non-blank text. It empties the query through
            // onQuery and drops focus, but it does not call onSearch.
            if (query.isNotBlank()) {
                IconButton(onClick = { onQuery(""); focusManager.clearFocus() }, Modifier.width(38.dp)) {
                    Icon(Icons.Filled.Clear, "Очистить поиск")
                }
            }
            IconButton(onClick = search, Modifier.width(38.dp)) { Icon(Icons.Filled.Search, "Искать") }
            IconButton(onClick = onHelp, Modifier.width(38.dp)) {
                Icon(Icons.AutoMirrored.Filled.Article, "Как искать")
            }
        }
        if (longQuery) {
            Text(
                "Поиск учитывает первые 3 слова",
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 5.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Selection mode takes priority over the chip strip. Chips are shown only when facets are
        // available and no selection is in progress.
        if (picked != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Выбрано: ${picked.size}", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                TextButton(onStopPicking) { Text("Отмена") }
                // Save stays disabled for an empty selection, while cancel is always available.
                Button(onSaveSelection, enabled = picked.isNotEmpty(), shape = MaterialTheme.shapes.small) { Text("Сохранить") }
            }
        } else if (facets != null) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // The author, year and event chips leave filters unchanged; they only open the
            // matching dialog, and the filter changes after a value is chosen there.
            FilterChip(
                selected = filters.author != null,
                onClick = { activeFacet = Facet.Author },
                label = { ChipText(filters.author ?: "Доклады авторов") },
            )
            FilterChip(
                selected = filters.year != null,
                onClick = { activeFacet = Facet.Year },
                label = { ChipText(filters.year?.toString() ?: "Год") },
            )
            FilterChip(
                selected = filters.event != null,
                onClick = { activeFacet = Facet.Event },
                label = { ChipText(filters.event ?: "Мероприятие") },
            )
            // The boolean chips apply at once, each copying filters with one flag inverted and the
            // others untouched.
            FilterChip(
                selected = filters.article,
                onClick = { onFilters(filters.copy(article = !filters.article)) },
                label = { Text("Статьи") },
            )
            FilterChip(
                selected = filters.downloaded,
                onClick = { onFilters(filters.copy(downloaded = !filters.downloaded)) },
                label = { Text("Скачанные") },
            )
            FilterChip(
                selected = filters.unheard,
                onClick = { onFilters(filters.copy(unheard = !filters.unheard)) },
                label = { Text("Непрослушанные") },
            )
            // Equality with a freshly built CatalogFilters decides whether any filter differs from
            // its default. Pressing the button sends that default instance.
            if (filters != CatalogFilters()) TextButton(onClick = { onFilters(CatalogFilters()) }) {
                Text("Сбросить")
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // weight(1f) lets the refresh area take the height left under the header, search hint and
        // chips.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            // When marker filters leave nothing, this panel replaces the whole list, including the
            // header with errors and browse actions. Its action resets state and hides the
            // end-of-list button.
            if (filters.hasAnyAudioMarker && lectures.isEmpty()) {
                EmptyStatePanel(
                    "По выбранным условиям ничего не найдено",
                    "Ослабьте фильтры или выберите другой чип",
                ) { onReset(); reachedEnd = false }
            } else if (loading && lectures.isEmpty()) Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The full-screen spinner appears only while nothing has loaded yet. The button
                // below it offers the same reset as the empty panel, so the user is not stuck
                // waiting.
                CircularProgressIndicator()
                Button(onClick = { onReset(); reachedEnd = false }, Modifier.padding(top = 14.dp)) {
                    Text("Показать последние или запасное")
                }
            } else LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 5.dp, bottom = 12.dp),
            ) {
                // The header is a single list item, so errors, the resume card and browse actions
                // scroll together with the lectures.
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        error.takeIf(String::isNotBlank)?.let {
                            // When onOffline is given, it becomes the panel's action, and the
                            // boolean tells the panel that fact; otherwise the panel retries
                            // through onRefresh.
                            ErrorPanel(it, onOffline == null, onOffline ?: onRefresh)
                        }
                        // The resume card fetches its progress by lecture id each composition. It
                        // is hidden during selection so that taps cannot open a lecture mid-pick.
                        if (picked == null && resume != null) ResumeLatestCard(
                            resume,
                            progress(resume.lecture.id),
                            onResume,
                            onDismissResume = onDismissResume,
                        )
                        if (picked == null) BrowseActions(
                            authorsAvailable = facets != null,
                            newestFirst = newestFirst,
                            newCount = newCount,
                            onAuthors = onAuthors,
                            onNew = onNew,
                            onOrder = onOrder,
                            onRandom = onRandom,
                        )
                        if (picked != null) Text(
                            "Отметьте доклады по заголовкам, затем сохраните выбор в коллекцию",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                if (lectures.isEmpty() && filters.hasAnyAudioMarker && error.isBlank()) {
                    item {
                        EmptyStatePanel(
                            "По выбранным условиям ничего не найдено",
                            "Ослабьте фильтры или выберите другой чип",
                        ) { onReset(); reachedEnd = false }
                    }
                }
                // Lecture ids serve as item keys so that scroll position and item state follow
                // each lecture as the list changes. LazyColumn rejects duplicate keys, so ids in
                // lectures must be unique.
                val lectureItem = CatalogFeedLectureItem(
                    lectures,
                    { progress(it) ?: LectureProgress(0, 0, false, 0) },
                    favoriteIds,
                    downloadedIds,
                    newIds,
                    picked,
                    onPick,
                    onOpen,
                )
                itemsIndexed(lectures, key = { _, lecture -> lecture.id }) { index, _ -> with(lectureItem) { invoke(index) } }
                // While more items load below existing ones, only a footer spinner is shown, and
                // the list stays visible.
                if (loading && lectures.isNotEmpty()) item { Box(Modifier.fillMaxWidth().padding(14.dp), Alignment.Center) { CircularProgressIndicator() } }
                // Paging is offered only when there are items, no load is running and no selection
                // is in progress, which prevents overlapping onMore calls.
                if (lectures.isNotEmpty() && picked == null && !loading) {
                    endOfListTrigger(reachedEnd) { reachedEnd = true; onMore() }
                    item {
                        // The explicit button appears only after reachedEnd becomes true and calls
                        // onMore directly.
                        if (reachedEnd) Button(onMore, Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = MaterialTheme.shapes.medium) {
                            Icon(Icons.Filled.History, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp)); Text("Показать ещё")
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Column, on top of the screen. It needs facets too, so losing
    // facets while a dialog is open hides it without clearing activeFacet.
    activeFacet?.let { facet ->
        if (facets != null) CatalogFacetDialog(facet, facets, { activeFacet = null }) { value ->
            val selected = when (facet) {
                Facet.Author -> filters.copy(author = value)
                // The chosen text is parsed back to an Int. Non-numeric text becomes null, which
                // clears the year filter instead of failing; for example, "2019" gives 2019 and ""
                // gives null.
                Facet.Year -> filters.copy(year = value?.toIntOrNull())
                Facet.Event -> filters.copy(event = value)
            }
            // Filters are sent before the dialog state clears, so the chip label and the list
            // update in the same pass in which the dialog closes.
            onFilters(selected)
            activeFacet = null
        }
    }
}

/*
 * Private Compose pieces for the catalog feed: a sort label with its two dropdown items, error and
 * empty states drawn as lazy-list items, a refresh effect, facet-filter application and
 * width-capped chip text. Sort items and facet helpers both close their menu through the shared
 * MutableState before reporting the choice upward. Filter changes never modify the given
 * CatalogFilters; a changed copy is passed to the callback.
 */
@Composable
private fun RowScope.SortLabel(newestFirst: Boolean) {
    Text(if (newestFirst) "Новые сверху" else "Старые сверху")
    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(18.dp))
}

private fun closeSortMenu(state: MutableState<Boolean>) { setSortMenuOpen(state, false) }
@Composable
private fun ColumnScope.SortMenuItems(onSortChange: (Boolean) -> Unit, expanded: MutableState<Boolean>) {
    // true means newest first, the same meaning SortLabel gives its flag when picking the label
    // text.
    DropdownMenuItem(text = { Text("Новые сверху") }, onClick = { setSortMenuOpen(expanded, false); onSortChange(true) })
    DropdownMenuItem(text = { Text("Старые сверху") }, onClick = { setSortMenuOpen(expanded, false); onSortChange(false) })
}

// Load error: full empty state when nothing is loaded yet, otherwise an inline message with a retry button.
@Composable
private fun LazyItemScope.CatalogEmptyOrFooter(list: List<Lecture>, errorMessage: String, onRetry: () -> Unit, onOffline: () -> Unit) {
    if (list.isEmpty()) {
        LectoryEmptyState(
            title = "Не удалось загрузить каталог",
            description = errorMessage,
            action = "Обновить данные",
            onAction = onRetry,
            secondaryAction = "Офлайн",
            onSecondaryAction = onOffline,
        )
    } else {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(errorMessage, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onRetry) { Text("Повторить") }
        }
    }
}

@Composable
private fun LazyItemScope.CatalogEmptyState(query: String, filters: CatalogFilters, onReset: () -> Unit, onRetry: () -> Unit) {
    // Compares with a default-built CatalogFilters, so any set facet, even with a blank query,
    // leads to the "not found" variant with a reset action.
    if (query.isBlank() && filters == CatalogFilters()) {
        LectoryEmptyState("Каталог пока пуст", action = "Обновить данные", onAction = onRetry)
    } else {
        LectoryEmptyState("Лекции не найдены", "По этому запросу нет совпадений.", "Сбросить поиск", onReset)
    }
}

/**
 * Lazy lists throw on duplicate keys, so lecture ids must be unique within the list.
 */
private fun catalogFeedLectureKey(lecture: Lecture): Any = lecture.id
@Composable
private fun LazyItemScope.CatalogRefreshEffect(list: List<Lecture>, onRefresh: () -> Unit) {
    // Keyed on size only: it runs on first composition and again when the count changes (20 to
    // 40), but not when 20 items are swapped for 20 others.
    LaunchedEffect(list.size) { onRefresh() }
}

private fun closeFacetMenu(state: MutableState<Facet?>) { setOpenFacet(state, null) }
private fun applyFacetFilter(onFilters: (CatalogFilters) -> Unit, facet: Facet, filters: CatalogFilters, state: MutableState<Facet?>, option: String?) {
    // The menu is closed before the new filters are sent.
    setOpenFacet(state, null)
    onFilters(
        when (facet) {
            Facet.Author -> filters.copy(author = option)
            // "2019" becomes 2019; a null or non-numeric option clears the year to null.
            Facet.Year -> filters.copy(year = option?.toIntOrNull())
            Facet.Event -> filters.copy(event = option)
        }
    )
}

@Composable
private fun ChipText(value: String) { Text(value, Modifier.widthIn(max = 145.dp), maxLines = 1, overflow = TextOverflow.Ellipsis) }

/*
 * Shows a dialog for choosing one value of a catalog facet, narrowing the facet's values with a
 * typed query and reporting the choice through onSelect. Choosing a value calls only onSelect, so
 * the caller decides whether the dialog closes.
 */
@Composable
private fun CatalogFacetDialog(
    facet: Facet,
    facets: CatalogFacets,
    onClose: () -> Unit,
    onSelect: (String?) -> Unit
) {
    // The query persists across recompositions but starts empty each time the dialog enters
    // composition.
    val query = remember { mutableStateOf("") }
    val values = when (facet) {
        // Authors are pairs, and only their first elements are listed and passed to onSelect.
        Facet.Author -> facets.authors.map { it.first }
        Facet.Year -> facets.years
        Facet.Event -> facets.events
    }
    // The filtering reruns only when the value list or the query changes.
    val list = remember(values, query.value) { values.filter { matchesFacet(query.value, it) } }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(facet.title) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Years get no search field, so their query always stays empty.
                if (facet != Facet.Year) OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true)
                // A null selection clears the facet filter
                TextButton({ onSelect(null) }, Modifier.fillMaxWidth()) { Text(facet.all) }
                LazyColumn(Modifier.heightIn(max = 290.dp)) {
                    // Values double as item keys, so each facet's values must be distinct.
                    items(list, key = { it }) { value -> TextButton({ onSelect(value) }) { Text(value) } }
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Закрыть") } }
    )
}

// Every word of the query must be a prefix of some word of the value
private fun matchesFacet(query: String, value: String): Boolean {
    // The value is split into words once, and every query word is then checked against that same
    // list.
    val words = catalogWords(value)
    return catalogWords(query).all { word -> words.any { it.startsWith(word) } }
}

/*
 * Two list screens built with Compose. AuthorsScreen keeps a search query in local state, filters
 * the author entries of the given facets by it, and shows the result in a lazy list under a search
 * field, with an empty state when nothing matches. RelatedLectures renders a given lecture list
 * and passes the favourite, downloaded and new id sets to each row so that row can mark itself.
 * Opening an entry is handed back to the caller through onOpen.
 */
@Composable
fun AuthorsScreen(
    facets: CatalogFacets,
    onOpen: (String) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // The filter reruns only when the facets object or the query changes, not on every
    // recomposition, and each entry is matched on its first component.
    val authors = remember(facets, query) {
        facets.authors.filter { matchesFacet(query, it.first) }
    }
    val lazyListState = rememberLazyListState()
    // Scroll back to the top whenever the search query changes.
    LaunchedEffect(query) {
        // Because the effect is keyed on query, each keystroke restarts it, and the initial empty
        // query runs it once on first composition.
        lazyListState.scrollToItem(0)
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            label = { Text("Поиск") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        // The empty state sits above the list rather than replacing it, so the LazyColumn still
        // composes with zero items.
        if (authors.isEmpty()) {
            // The reset action is offered only for a non-blank query, and clearing the query
            // refilters the list and scrolls it back to the top.
            LectoryEmptyState(
                title = "\u0410\u0432\u0442\u043e\u0440\u044b \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b",
                action = if (!query.isBlank()) "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u043f\u043e\u0438\u0441\u043a" else null,
                onAction = { query = "" },
            )
        }
        LazyColumn(state = lazyListState) {
            // Rows are keyed by the first component, so these values must be unique within
            // facets.authors, because Compose rejects duplicate keys.
            items(authors, key = { it.first }) { author ->
                authorItem(
                    item = author,
                    onOpen = onOpen,
                )
            }
        }
    }
}

@Composable
fun RelatedLectures(
    lectures: List<Lecture>,
    favoriteIds: Set<Int>,
    downloadedIds: Set<Int>,
    newIds: Set<Int>,
    emptyMessage: String,
    onOpen: (Lecture) -> Unit,
) {
    LazyColumn(
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The empty message is added as a list item here, so it gets the same padding and spacing
        // as the rows.
        if (lectures.isEmpty()) {
            item { LectoryEmptyState(emptyMessage) }
        }
        // Lecture ids serve as item keys and must be distinct within lectures.
        items(lectures, key = { it.id }) { lecture ->
            lectureItem(
                lecture = lecture,
                favoriteIds = favoriteIds,
                downloadedIds = downloadedIds,
                newIds = newIds,
                onOpen = onOpen,
            )
        }
    }
}

/*
 * Draws a tappable "continue listening" card for one lecture, plus the thin progress bar it uses.
 * Inside the card, the left text column opens the lecture through onOpen and the play button calls
 * onPlay. A close button appears only when the caller passes onDismiss. ContinueRow calls
 * ProgressBar with the item's listened fraction, and only when that fraction is present.
 */
@Composable
fun ContinueRow(
    item: ContinueLecture,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    onDismiss: (() -> Unit)? = null,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets this column take all width the buttons leave, so the buttons stay
            // pinned at the end. Because clickable comes before padding, the 10.dp vertical
            // padding is part of the tap area.
            Column(
                modifier = Modifier.weight(1f).clickable(onClick = onOpen).padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Продолжить с ${formatTime(item.progress.position)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                )
                Text(
                    item.lecture.displayTitle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = LectureTitle,
                )
                // When fraction is null the bar is left out, and the column holds only the two
                // texts.
                item.progress.fraction?.let { ProgressBar(it, "Прослушано") }
            }
            IconButton(onPlay) { Icon(Icons.Filled.PlayArrow, "Продолжить") }
            // The default null for onDismiss leaves the card with just the play button.
            if (onDismiss != null) {
                IconButton(onDismiss) { Icon(Icons.Filled.Close, "Скрыть") }
            }
        }
    }
}

@Composable
fun ProgressBar(value: Float, label: String) {
    // Progress is passed as a lambda, so value is read when the indicator draws. The empty
    // drawStopIndicator lambda draws nothing at the track end.
    LinearProgressIndicator(
        progress = { value },
        modifier =
            Modifier.fillMaxWidth().height(3.dp).semantics(mergeDescendants = false) {
                contentDescription = label
            },
        drawStopIndicator = {},
    )
}

/*
 * Small helpers that route user actions into caller-owned state or callbacks. The filter helpers
 * never change the CatalogFilters they receive; they pass a modified copy to onFiltersChange. The
 * facet and flag helpers read and write MutableState values owned by the caller.
 */
private fun noOp() = Unit

/**
 * Focus is always cleared before action runs, so the action never starts while an input still
 * holds focus.
 */
private fun clearFocusThen(focusManager: FocusManager, action: () -> Unit) {
    focusManager.clearFocus()
    action()
}

private fun selectedFacet(state: MutableState<Facet>): Facet = state.value

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing state.value makes Compose recompose every reader of this state.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun AuthorChip(filters: CatalogFilters) {
    // A null author shows the placeholder label instead of a value.
    ChipText(filters.author ?: "Автор")
}

@Composable
private fun YearChip(filters: CatalogFilters) {
    // A year of 2021 shows "2021"; a null year shows the placeholder.
    ChipText(filters.year?.toString() ?: "Год")
}

@Composable
private fun EventChip(filters: CatalogFilters) {
    ChipText(filters.event ?: "Мероприятие")
}

/**
 * Clears the search text through the callback first, then drops focus from the field.
 */
private fun clearSearchAndFocus(onSearchChange: (String) -> Unit, focusManager: FocusManager) {
    onSearchChange("")
    focusManager.clearFocus()
}


/**
 * Only the article flag changes: with article=false, the copy has article=true and every other
 * field is kept. The caller must store the result, because filters itself is left unchanged.
 */
private fun toggleArticleFilter(onFiltersChange: (CatalogFilters) -> Unit, filters: CatalogFilters) {
    onFiltersChange(filters.copy(article = !filters.article))
}

private fun toggleDownloadedFilter(onFiltersChange: (CatalogFilters) -> Unit, filters: CatalogFilters) {
    onFiltersChange(filters.copy(downloaded = !filters.downloaded))
}

private fun toggleUnheardFilter(onFiltersChange: (CatalogFilters) -> Unit, filters: CatalogFilters) {
    onFiltersChange(filters.copy(unheard = !filters.unheard))
}

/**
 * A default-constructed CatalogFilters replaces every field at once.
 */
private fun resetFilters(onFiltersChange: (CatalogFilters) -> Unit) = onFiltersChange(CatalogFilters())

/*
 * The catalog's own building blocks that CatalogFeed, RelatedLectures and the library lists draw:
 * the compact search field, the error and empty panels, the resume card, the browse actions with
 * their order menu, the end-of-list trigger and the lecture card with its row form.
 */
@Composable
private fun CompactSearchField(query: String, onQuery: (String) -> Unit, onSearch: () -> Unit, modifier: Modifier) {
    OutlinedTextField(
        query,
        onQuery,
        modifier,
        placeholder = { Text("Название, автор, год") },
        singleLine = true,
        shape = MaterialTheme.shapes.small,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    )
}

// retry tells whether onAction reloads the catalog or leads to the offline lectures.
@Composable
private fun ErrorPanel(message: String, retry: Boolean, onAction: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), MaterialTheme.shapes.small, MaterialTheme.colorScheme.errorContainer) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Text(message, color = MaterialTheme.colorScheme.onErrorContainer)
            if (retry) TextButton(onAction, content = StaticContent.RefreshDataLabel)
            else TextButton(onAction) { Text("Офлайн") }
        }
    }
}

@Composable
private fun EmptyStatePanel(title: String, message: String, onAction: () -> Unit) {
    LectoryEmptyState(title, message, "Сбросить", onAction)
}

@Composable
private fun ResumeLatestCard(
    resume: ContinueLecture,
    progress: LectureProgress?,
    onResume: (Lecture) -> Unit,
    onDismissResume: ((ContinueLecture) -> Unit)?,
) {
    ContinueRow(
        resume.copy(progress = progress ?: resume.progress),
        { onResume(resume.lecture) },
        { onResume(resume.lecture) },
        onDismissResume?.let { dismiss -> { dismiss(resume) } },
    )
}

@Composable
private fun BrowseActions(
    authorsAvailable: Boolean,
    newestFirst: Boolean,
    newCount: Int,
    onAuthors: () -> Unit,
    onNew: () -> Unit,
    onOrder: (Boolean) -> Unit,
    onRandom: () -> Unit,
) {
    val orderMenu = remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (authorsAvailable) TextButton(onAuthors) { Text("Авторы") }
        if (newCount > 0) TextButton(onNew) { Text("Новые · $newCount") }
        Box {
            TextButton({ setSortMenuOpen(orderMenu, true) }) { SortLabel(newestFirst) }
            DropdownMenu(orderMenu.value, { setSortMenuOpen(orderMenu, false) }) { SortMenuItems(onOrder, orderMenu) }
        }
        TextButton(onRandom, content = StaticContent.RandomLectureLabel)
    }
}

private fun setSortMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun setOpenFacet(state: MutableState<Facet?>, facet: Facet?) {
    state.value = facet
}

// An item at the end of the list: composing it, that is scrolling to the end, runs onEnd once,
// until done turns true.
private fun LazyListScope.endOfListTrigger(done: Boolean, onEnd: () -> Unit) {
    if (!done) item { LaunchedEffect(Unit) { onEnd() } }
}

@Composable
internal fun LectureCard(
    lecture: Lecture,
    isFavorite: Boolean = false,
    onClick: () -> Unit,
    isDownloaded: Boolean = false,
    progress: (@Composable () -> Unit)? = null,
    selection: (@Composable () -> Unit)? = null,
    isNew: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    Surface(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(MaterialTheme.shapes.small)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        MaterialTheme.shapes.small,
        MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            selection?.invoke()
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(lecture.displayTitle, style = LectureTitle, maxLines = 3, overflow = TextOverflow.Ellipsis)
                if (lecture.subtitle.isNotBlank()) Text(
                    lecture.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (isNew) Text("Новая", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
                    if (isFavorite) Icon(Icons.Filled.Star, "В избранном", Modifier.size(16.dp), MaterialTheme.colorScheme.primary)
                    if (isDownloaded) Icon(Icons.Filled.DownloadDone, "Скачана", Modifier.size(16.dp), MaterialTheme.colorScheme.primary)
                }
                progress?.invoke()
            }
        }
    }
}

// A library row: the card, and a remove button only where onRemove is given (an open collection).
@Composable
internal fun LectureRow(
    lecture: Lecture,
    favorite: Boolean,
    downloaded: Boolean,
    onOpen: () -> Unit,
    onRemove: (() -> Unit)?,
) {
    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { LectureCard(lecture, isFavorite = favorite, onClick = onOpen, isDownloaded = downloaded) }
        if (onRemove != null) IconButton(onRemove) { Icon(Icons.Filled.Delete, "Убрать из подборки") }
    }
}

@Composable
private fun LazyItemScope.lectureItem(
    lecture: Lecture,
    favoriteIds: Set<Int>,
    downloadedIds: Set<Int>,
    newIds: Set<Int>,
    onOpen: (Lecture) -> Unit,
) {
    with(CatalogFeedRelatedItem(listOf(lecture), favoriteIds, onOpen, downloadedIds, newIds)) { invoke(0) }
}

@Composable
private fun authorItem(item: Pair<String, Int>, onOpen: (String) -> Unit) {
    ListItem(
        headlineContent = { Text(item.first) },
        modifier = Modifier.clickable { onOpen(item.first) },
        trailingContent = { Text(item.second.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant) },
    )
}
