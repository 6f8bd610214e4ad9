/*
 * Enumerates the library sections, each with its display label.
 */
package ru.tellera.gestaltlectory

/**
 * Разделы библиотеки и их подписи.
 */
enum class LibrarySection(val label: String) {
    Favorites("Избранное"),
    Collections("Подборки"),
    Bookmarks("Закладки"),
}
