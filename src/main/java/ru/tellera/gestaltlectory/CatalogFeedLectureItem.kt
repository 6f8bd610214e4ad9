/*
 * Renders the lecture at a given index of items as a LectureCard in a lazy list, flagged favorite,
 * downloaded or new by id membership in the three sets. A null picked set means normal mode: a tap
 * calls onOpen and a long press calls onPick. A non-null picked set means selection mode: a tap
 * calls onPick, a checkbox shows membership, and long press is off.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable

class CatalogFeedLectureItem(
    private val items: List<Lecture>,
    private val progress: (Int) -> LectureProgress,
    private val favoriteIds: Set<Int>,
    private val downloadedIds: Set<Int>,
    private val newIds: Set<Int>,
    private val picked: Set<Int>?,
    private val onPick: (Int) -> Unit,
    private val onOpen: (Lecture) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val lecture = items[index]
        // Progress is looked up by lecture id on each composition; a null fraction leaves the card
        // without a progress bar.
        val lectureProgress = progress(lecture.id)
        LectureCard(
            lecture = lecture,
            isFavorite = lecture.id in favoriteIds,
            onClick =
                if (picked == null) {
                    { onOpen(lecture) }
                } else {
                    { onPick(lecture.id) }
                },
            isDownloaded = lecture.id in downloadedIds,
            progress =
                lectureProgress.fraction
                    ?.let { fraction ->
                        val progressContent: @Composable () -> Unit =
                            {
                                LinearProgressIndicator(progress = { fraction })
                            }
                        progressContent
                    },
            selection =
                picked
                    ?.let { pickedIds ->
                        val checkboxContent: @Composable () -> Unit =
                            {
                                Checkbox(
                                    checked = lecture.id in pickedIds,
                                    onCheckedChange = { onPick(lecture.id) },
                                )
                            }
                        // Toggling the checkbox calls onPick, the same as a tap in this mode; for
                        // id 7 and pickedIds {3, 7} it shows checked.
                        checkboxContent
                    },
            isNew = lecture.id in newIds,
            onLongClick =
                if (picked == null) {
                    { onPick(lecture.id) }
                } else {
                    null
                },
        )
    }
}
