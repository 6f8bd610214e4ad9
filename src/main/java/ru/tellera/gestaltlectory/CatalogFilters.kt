/*
 * Holds a catalog filter selection and narrows a lecture list to those passing every active
 * filter, where null or false fields impose no condition.
 */
package ru.tellera.gestaltlectory

data class CatalogFilters(
    val author: String? = null,
    val year: Int? = null,
    val event: String? = null,
    val article: Boolean = false,
    val downloaded: Boolean = false,
    val unheard: Boolean = false,
) {
    // The markers of the audio itself: a downloaded file or a lecture not listened to yet.
    val hasAnyAudioMarker: Boolean get() = downloaded || unheard

    fun applyTo(
        lectures: List<Lecture>,
        downloadedIds: Set<Int>,
        hasListened: (Int) -> Boolean,
    ): List<Lecture> {
        if (this == CatalogFilters()) return lectures
        return lectures.filter { lecture ->
            (author == null || author in lecture.authors) &&
                (year == null || year == lecture.year) &&
                (event == null || event == lecture.event) &&
                (!article || lecture.hasArticle) &&
                (!downloaded || lecture.id in downloadedIds) &&
                (!unheard || !hasListened(lecture.id))
        }
    }
}
