/*
 * Turns a per-bookmark key function into a per-index one by looking up items[index], so an
 * out-of-range index throws.
 */
package ru.tellera.gestaltlectory

/** Ключ элемента по индексу: [key] от элемента списка [items]. */
class BookmarksItemsKey(
    private val key: (LectureBookmark) -> Any,
    private val items: List<LectureBookmark>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
