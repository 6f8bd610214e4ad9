/*
 * Renders one offline lecture row for a lazy list: called per index, it looks up that lecture,
 * marks it favorite when its id is in favoriteIds, and passes it with store and callbacks to
 * LectureCard.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class OfflineItemContent(
    private val items: List<OfflineLecture>,
    private val favoriteIds: Set<Int>,
    private val onOpen: (OfflineLecture) -> Unit,
    private val store: LocalStore,
    private val onDelete: (OfflineLecture) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, else the lookup throws.
        val lecture = items[index]
        LectureCard(
            lecture = lecture.toLecture(),
            favorite = favoriteIds.contains(lecture.id),
            onClick = { onOpen(lecture) },
            bottom = lectureCardBody(store, lecture),
            content = lectureCardMenu(onOpen, lecture, onDelete)
        )
    }
}
