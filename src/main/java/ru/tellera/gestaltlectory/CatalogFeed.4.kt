/*
 * Private Compose pieces for the catalog feed: a sort label with its two dropdown items, error and
 * empty states drawn as lazy-list items, a refresh effect, facet-filter application and
 * width-capped chip text. Sort items and facet helpers both close their menu through the shared
 * MutableState before reporting the choice upward. Filter changes never modify the given
 * CatalogFilters; a changed copy is passed to the callback.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.SortLabel(newestFirst: Boolean) {
    Text(if (newestFirst) "Новые сверху" else "Старые сверху")
    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(18.dp))
}

private fun closeSortMenu(state: androidx.compose.runtime.MutableState<Boolean>) { setSortMenuOpen(state, false) }
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.SortMenuItems(onSortChange: (Boolean) -> Unit, expanded: androidx.compose.runtime.MutableState<Boolean>) {
    // true means newest first, the same meaning SortLabel gives its flag when picking the label
    // text.
    DropdownMenuItem(text = { Text("Новые сверху") }, onClick = { setSortMenuOpen(expanded, false); onSortChange(true) })
    DropdownMenuItem(text = { Text("Старые сверху") }, onClick = { setSortMenuOpen(expanded, false); onSortChange(false) })
}

// Load error: full empty state when nothing is loaded yet, otherwise an inline message with a retry button.
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.CatalogEmptyOrFooter(list: List<Lecture>, errorMessage: String, onRetry: () -> Unit, onOffline: () -> Unit) {
    if (list.isEmpty()) {
        LectoryEmptyState(
            title = "Не удалось загрузить каталог",
            message = errorMessage,
            primaryLabel = "Обновить данные",
            onPrimary = onRetry,
            secondaryLabel = "Офлайн",
            onSecondary = onOffline,
        )
    } else {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(errorMessage, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onRetry) { Text("Повторить") }
        }
    }
}

@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.CatalogEmptyState(query: String, filters: CatalogFilters, onReset: () -> Unit, onRetry: () -> Unit) {
    // Compares with a default-built CatalogFilters, so any set facet, even with a blank query,
    // leads to the "not found" variant with a reset action.
    if (query.isBlank() && filters == CatalogFilters()) {
        LectoryEmptyState("Каталог пока пуст", primaryLabel = "Обновить данные", onPrimary = onRetry)
    } else {
        LectoryEmptyState("Лекции не найдены", "По этому запросу нет совпадений.", "Сбросить поиск", onReset)
    }
}

/**
 * Lazy lists throw on duplicate keys, so lecture ids must be unique within the list.
 */
private fun catalogFeedLectureKey(it: Lecture): Any = it.id
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.CatalogRefreshEffect(list: List<Lecture>, onRefresh: () -> Unit) {
    // Keyed on size only: it runs on first composition and again when the count changes (20 to
    // 40), but not when 20 items are swapped for 20 others.
    LaunchedEffect(list.size) { onRefresh() }
}

private fun closeFacetMenu(state: androidx.compose.runtime.MutableState<Facet?>) { setOpenFacet(state, null) }
private fun applyFacetFilter(onFilters: (CatalogFilters) -> Unit, facet: Facet, filters: CatalogFilters, state: androidx.compose.runtime.MutableState<Facet?>, option: String?) {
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
private fun ChipText(value: String) { Text(value, Modifier.widthIn(max = 145.dp), maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis) }
