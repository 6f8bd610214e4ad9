/*
 * Bundles one page of lectures with its page number, page count and total.
 */
package ru.tellera.gestaltlectory

data class LecturePage(
    val items: List<Lecture>,
    val page: Int,
    val totalPages: Int,
    val total: Int,
)
