/*
 * Builds the catalog screen's scrolling list, plus small helpers that route user actions into
 * caller-owned state or callbacks. PullToRefreshContent fills a LazyColumn in a fixed order: an
 * actions card, an error card, then either a loading skeleton or an empty-state card, then one
 * card per lecture, and finally a next-page card. Each section appears only when its condition
 * holds. The filter helpers never change the CatalogFilters they receive; they pass a modified
 * copy to onFiltersChange. The facet and flag helpers read and write MutableState values owned by
 * the caller.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

/**
 * Each of these three helpers passes one fixed Facet to selectFacet.
 */
private fun selectAuthorFacet(state: MutableState<Facet>) = selectFacet(state, Facet.Author)

private fun selectYearFacet(state: MutableState<Facet>) = selectFacet(state, Facet.Year)

private fun selectEventFacet(state: MutableState<Facet>) = selectFacet(state, Facet.Event)
/**
 * Receives all its state and callbacks as parameters and holds no state of its own.
 */
@Composable
private fun BoxScope.PullToRefreshContent(
    listState: LazyListState,
    actionsKey: Set<String>?,
    continueLecture: ContinueLecture?,
    authStatus: String,
    filters: CatalogFilters,
    onFiltersChange: (CatalogFilters) -> Unit,
    onSearchChange: (String) -> Unit,
    onContinue: (ContinueLecture) -> Unit,
    onDebugToggled: () -> Unit,
    facets: CatalogFacets,
    onOpen: () -> Unit,
    onDownloadsClick: () -> Unit,
    debugMenuClicks: Int,
    debugEnabled: Boolean,
    onFacetApply: (CatalogFilters) -> Unit,
    errorText: String,
    lectures: List<Lecture>,
    onRetryLoad: () -> Unit,
    onShowDownloaded: () -> Unit,
    isLoading: Boolean,
    onResetFilters: () -> Unit,
    onLectureClick: (Lecture) -> Unit,
    downloadedIds: Set<String>,
    activeDownloadStatuses: Set<String>,
    unavailableLectureIds: Set<String>,
    onDownload: (Lecture) -> Unit,
    onLoadMore: (() -> Unit)?,
    facetState: MutableState<Facet>
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The actions card is shown only when actionsKey is null. The same actionsKey is also
        // passed to every LectureCard.
        if (actionsKey == null) {
            item(key = "catalog-actions") {
                ActionsCard(
                    continueLecture = continueLecture,
                    authStatus = authStatus,
                    filters = filters,
                    onFiltersChange = onFiltersChange,
                    onSearchChange = onSearchChange,
                    onContinue = onContinue,
                    onDebugToggled = onDebugToggled,
                    facets = facets,
                    onOpen = onOpen,
                    onDownloadsClick = onDownloadsClick,
                    debugMenuClicks = debugMenuClicks,
                    facetState = facetState,
                    debugEnabled = debugEnabled,
                    onFacetApply = onFacetApply
                )
            }
        }
        // The error card sits above any lectures already loaded, so a failed load can still show
        // the existing list.
        if (errorText.isNotBlank()) {
            item(key = "catalog-error") {
                ErrorCard(
                    lectures = lectures,
                    errorText = errorText,
                    onRetry = onRetryLoad,
                    onDownloadsClick = onShowDownloaded
                )
            }
        }
        // Loading and empty are exclusive. The empty card needs isLoading=false, no lectures and a
        // blank errorText. If errorText is "Network", only the error card shows.
        if (isLoading) {
            item(key = "catalog-loading") {
                SkeletonCard()
            }
        } else if (lectures.isEmpty() && errorText.isBlank()) {
            item(key = "catalog-empty") {
                EmptyCard(
                    authStatus = authStatus,
                    filters = filters,
                    onResetFilters = onResetFilters,
                    onRetry = onRetryLoad
                )
            }
        }
        // LazyColumn requires unique keys, so lectureKey results must differ from each other and
        // from the fixed keys used above.
        items(lectures.size, key = { index -> lectureKey(lectures[index]) }) { index ->
            LectureCard(
                lectures[index],
                onLectureClick,
                downloadedIds,
                activeDownloadStatuses,
                unavailableLectureIds,
                actionsKey,
                onDownload,
                onSearchChange
            )
        }
        // A null onLoadMore ends paging. The card is also hidden while loading or while an error
        // is shown.
        if (onLoadMore != null && !isLoading && errorText.isBlank()) {
            item(key = "catalog-next") {
                NextPageCard(
                    lectures = lectures,
                    onLoadMore = onLoadMore
                )
            }
        }
    }
}
