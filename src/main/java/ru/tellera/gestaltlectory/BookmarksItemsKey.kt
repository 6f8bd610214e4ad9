/*
 * Turns a per-bookmark key function into a per-index one by looking up items[index], so an
 * out-of-range index throws.
 */
package ru.tellera.gestaltlectory

/** Ключ элемента по индексу: [key] от элемента списка [items]. */
class BookmarksItemsKey(
    private val key: Function1<LectureBookmark, Any>,
    private val items: List<LectureBookmark>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
