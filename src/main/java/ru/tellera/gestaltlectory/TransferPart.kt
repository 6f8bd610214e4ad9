/*
 * Four kinds of user data that can be chosen for transfer, each with a label.
 */
package ru.tellera.gestaltlectory

/** Части данных для переноса. */
enum class TransferPart(val label: String) {
    Favorites("Избранное"),
    Collections("Подборки"),
    Bookmarks("Закладки и цитаты"),
    Progress("Позиции чтения и прослушивания"),
}
