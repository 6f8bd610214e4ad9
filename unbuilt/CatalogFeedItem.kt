/*
 * Builds the header item of the lazy catalog list, composed inside a LazyItemScope and driven
 * entirely by parameters and callbacks from the caller. Top to bottom, it shows an optional
 * continue row, a wrapping row of action buttons, and a title row with a filter menu. Whether the
 * list is at the catalog root depends on a blank query and filters equal to a freshly built
 * CatalogFilters(). The menu's open state lives in the caller's MutableState, which this code both
 * reads and writes.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Header item of the catalog feed: the continue row, the action buttons and the title row
// with its filter dropdown menu.
@Composable
internal fun LazyItemScope.catalogFeedItem(
    continueLecture: ContinueLecture?,
    query: String,
    filters: CatalogFilters,
    onOpenLecture: (Lecture) -> Unit,
    onOpenLectureById: (Lecture) -> Unit,
    onOpenQuestion: ((ContinueLecture) -> Unit)?,
    onShowAll: () -> Unit,
    deckState: CatalogFacets?,
    onStartReview: () -> Unit,
    onStartNew: () -> Unit,
    newLeft: Int,
    filterMenuExpanded: MutableState<Boolean>,
    repeatOnly: Boolean,
    onToggleRepeat: (Boolean) -> Unit,
) {
    // The continue row is only offered on the plain catalog, without a query or filters.
    if (continueLecture != null && query.isBlank() && filters == CatalogFilters()) {
        // A null onOpenQuestion stays null through let, so ContinueRow gets no question handler;
        // otherwise the handler is bound to this continueLecture.
        ContinueRow(
            continueLecture,
            { onOpenLecture(continueLecture.lecture) },
            { onOpenLectureById(continueLecture.lecture) },
            onOpenQuestion?.let { c -> { c(continueLecture) } },
        )
        // The gap sits inside the condition, so it appears only when the continue row does.
        Spacer(Modifier.height(5.dp))
    }
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        TextButton(onShowAll, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { Text("Все лекции") }
        // The review and new-lecture buttons both appear only when deckState is non-null.
        if (deckState != null) TextButton(onStartReview, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text("Повторить") }
        // For example, newLeft of 3 gives "Новое · 3", while 0 or below shows the bare label.
        if (deckState != null) TextButton(onStartNew, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text(if (newLeft > 0) "Новое · $newLeft" else "Новое") }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No query and no filters means the catalog itself is shown, not search results.
        val atCatalogRoot = query.isBlank() && filters == CatalogFilters()
        // weight(1f) gives the title all leftover width and pushes the filter button to the row's
        // end.
        Text(
            if (atCatalogRoot) "Лекции" else "Результаты",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // The Box anchors the dropdown to the button so the menu opens beside it.
        Box {
            TextButton(onClick = { filterMenuExpanded.value = true }) { filterMenuItemContent(repeatOnly, this) }
            // The same state is passed into the menu content, so a choice there can also close the
            // menu.
            DropdownMenu(expanded = filterMenuExpanded.value, onDismissRequest = { filterMenuExpanded.value = false }) { dropdownMenuContent(onToggleRepeat, filterMenuExpanded, this) }
        }
    }
}
