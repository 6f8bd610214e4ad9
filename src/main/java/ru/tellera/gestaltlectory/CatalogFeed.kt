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

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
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
    val longQuery = remember(query) { catalogWords(query).size > 3 }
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
                label = { Text(filters.author ?: "Доклады авторов") },
            )
            FilterChip(
                selected = filters.year != null,
                onClick = { activeFacet = Facet.Year },
                label = { Text(filters.year?.toString() ?: "Год") },
            )
            FilterChip(
                selected = filters.event != null,
                onClick = { activeFacet = Facet.Event },
                label = { Text(filters.event ?: "Мероприятие") },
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
                contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 12.dp, top = 4.dp, end = 5.dp, bottom = 12.dp),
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
                items(lectures, key = { it.id }) { lecture ->
                    LectureCard(
                        lecture,
                        progress(lecture.id),
                        lecture.id in favoriteIds,
                        picked,
                        onPick,
                        { onOpen(lecture) },
                        lecture.id in downloadedIds,
                        lecture.id in newIds,
                    )
                }
                // While more items load below existing ones, only a footer spinner is shown, and
                // the list stays visible.
                if (loading && lectures.isNotEmpty()) item { Box(Modifier.fillMaxWidth().padding(14.dp), Alignment.Center) { CircularProgressIndicator() } }
                // Paging is offered only when there are items, no load is running and no selection
                // is in progress, which prevents overlapping onMore calls.
                if (lectures.isNotEmpty() && picked == null && !loading) {
                    stateIf(reachedEnd) { reachedEnd = false; onMore() }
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
                Facet.Year -> filters.copy(year = value.toIntOrNull())
                Facet.Event -> filters.copy(event = value)
            }
            // Filters are sent before the dialog state clears, so the chip label and the list
            // update in the same pass in which the dialog closes.
            onFilters(selected)
            activeFacet = null
        }
    }
}
