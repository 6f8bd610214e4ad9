/*
 * Maps a list position to the key its lecture yields.
 */
package ru.tellera.gestaltlectory

private class OfflineItemKey(
    private val key: (OfflineLecture) -> Any,
    private val items: List<OfflineLecture>
) : (Int) -> Any {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
