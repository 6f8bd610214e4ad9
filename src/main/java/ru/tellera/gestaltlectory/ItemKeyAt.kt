/*
 * Turns a list index into the key function's result for that item.
 */
package ru.tellera.gestaltlectory

private class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
