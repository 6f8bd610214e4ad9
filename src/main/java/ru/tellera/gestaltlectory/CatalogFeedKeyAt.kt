/*
 * Maps an index to the key of items[index]; an out-of-range index throws.
 */
package ru.tellera.gestaltlectory

/** Ключ позиции по функции ключа лекции. */
class CatalogFeedKeyAt(private val key: (Lecture) -> Any?, private val items: List<Lecture>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
