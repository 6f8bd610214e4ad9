/*
 * Renders one row of a lazy lecture list by mapping the row position to a lecture id, resolving it
 * through lookup, and setting the favorite and downloaded flags from membership in the id sets.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Содержимое одного элемента списка лекций в LazyColumn: карточка лекции по индексу. */
class LectureItemContent(
    private val items: List<Int>,
    private val lookup: (Int) -> Lecture,
    private val favorites: Set<Int>,
    private val onOpen: (Int) -> Unit,
    private val downloaded: Set<Int>,
    private val active: LectureCollection?,
    private val onRemove: (LectureCollection, Int) -> Unit,
) {
    /**
     * Index must be below items.size, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // With items = [7, 3], index 1 gives lid 3, used by every flag and callback below.
        val lid = items[index]
        // The click lambda is remembered by onOpen and lid, so it stays the same across
        // recompositions until either changes.
        LectureCard(
            lecture = lookup(lid),
            favorite = lid in favorites,
            onClick = remember(onOpen, lid) { { onOpen(lid) } },
            downloaded = lid in downloaded,
            // Кнопка удаления из подборки показывается только при выбранной подборке
            onDelete = active?.let { collection ->
                @Composable {
                    // Passes the collection captured when this card was composed, together with
                    // this row's id.
                    IconButton(onClick = { onRemove(collection, lid) }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            },
        )
    }
}
