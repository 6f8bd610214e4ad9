/*
 * Holds a queued lecture's id, title and author, built from a media item.
 */
package ru.tellera.gestaltlectory

import androidx.media3.common.MediaItem

/** Минимальный набор полей лекции в текущей очереди. */
data class QueueLecture(val id: Int, val title: String, val author: String) {
    companion object {
        /**
         * Non-numeric ids become 0; a missing title or artist becomes empty text.
         */
        fun from(item: MediaItem): QueueLecture = QueueLecture(
            id = item.mediaId.toIntOrNull() ?: 0,
            title = item.mediaMetadata.title?.toString().orEmpty(),
            author = item.mediaMetadata.artist?.toString().orEmpty(),
        )
    }
}
