/*
 * Gives the content type of the lecture at items[index], so a per-lecture function can be used by
 * position.
 */
package ru.tellera.gestaltlectory

/** Тип контента позиции по функции типа лекции. */
class RelatedContentTypeAt(
    private val contentType: (Lecture) -> Any?,
    private val items: List<Lecture>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
