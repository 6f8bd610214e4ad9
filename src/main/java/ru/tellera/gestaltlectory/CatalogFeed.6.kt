/*
 * Two list screens built with Compose. AuthorsScreen keeps a search query in local state, filters
 * the author entries of the given facets by it, and shows the result in a lazy list under a search
 * field, with an empty state when nothing matches. RelatedLectures renders a given lecture list
 * and passes the favourite, downloaded and new id sets to each row so that row can mark itself.
 * Opening an entry is handed back to the caller through onOpen.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
