/*
 * Renders the bookmark at an index as a BookmarkEntry, turning each per-bookmark callback into a
 * no-argument lambda bound to that bookmark. The deleting state belongs to the caller, so a write
 * here is seen wherever that state is read.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Содержимое элемента списка закладок по индексу. */
class BookmarkItemContent(
    private val items: List<LectureBookmark>,
    private val audioTime: (Int) -> String,
    private val onOpen: (LectureBookmark) -> Unit,
    private val onEdit: (LectureBookmark) -> Unit,
    private val onShareQuote: (LectureBookmark) -> Unit,
    private val deleting: MutableState<LectureBookmark?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An out-of-range index throws here, and audioTime is passed on unbound, unlike the other
        // callbacks.
        val bookmark = items[index]
        // Удаление лишь запоминает закладку в [deleting].
        BookmarkEntry(
            bookmark,
            audioTime,
            { onOpen(bookmark) },
            { onEdit(bookmark) },
            { deleting.value = bookmark },
            { onShareQuote(bookmark) },
        )
    }
}
