/*
 * Maps an index to the contentType of items[index], adapting a per-lecture function to list
 * positions.
 */
package ru.tellera.gestaltlectory

/** Тип контента позиции по функции типа лекции. */
class CatalogFeedContentTypeAt(
    private val contentType: (Lecture) -> Any?,
    private val items: List<Lecture>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
