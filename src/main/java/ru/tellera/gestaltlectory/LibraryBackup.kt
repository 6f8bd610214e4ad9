/*
 * Plain snapshot of favorites, history, positions, bookmarks and collections, which default to
 * empty.
 */
package ru.tellera.gestaltlectory

data class LibraryBackup(
    val favorites: List<Int>,
    val history: List<Int>,
    val positions: Map<String, Int>,
    val bookmarks: List<LectureBookmark>,
    val collections: List<LectureCollection> = emptyList(),
)
