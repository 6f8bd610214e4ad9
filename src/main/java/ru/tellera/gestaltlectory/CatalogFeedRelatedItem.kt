/*
 * Renders items[index] in a lazy list as a LectureCard, flagged favorite, downloaded or new by id
 * set membership. A tap always calls onOpen; no progress, selection or long-press arguments are
 * passed.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CatalogFeedRelatedItem(
    private val items: List<Lecture>,
    private val favoriteIds: Set<Int>,
    private val onOpen: (Lecture) -> Unit,
    private val downloadedIds: Set<Int>,
    private val newIds: Set<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val lecture = items[index]
        LectureCard(
            lecture = lecture,
            isFavorite = lecture.id in favoriteIds,
            onClick = { onOpen(lecture) },
            isDownloaded = lecture.id in downloadedIds,
            isNew = lecture.id in newIds,
        )
    }
}
