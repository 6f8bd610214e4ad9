/*
 * Maps a list position to the content type of the lecture stored there.
 */
package ru.tellera.gestaltlectory

private class OfflineItemContentType(
    private val contentType: (OfflineLecture) -> Any,
    private val items: List<OfflineLecture>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
