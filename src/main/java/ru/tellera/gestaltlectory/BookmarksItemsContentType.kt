/*
 * Turns a per-bookmark content-type function into a per-index one by reading items[index]; the
 * index must lie within items, or the lookup throws.
 */
package ru.tellera.gestaltlectory

/** Тип содержимого элемента по индексу: [contentType] от элемента списка [items]. */
class BookmarksItemsContentType(
    private val contentType: (LectureBookmark) -> Any?,
    private val items: List<LectureBookmark>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
