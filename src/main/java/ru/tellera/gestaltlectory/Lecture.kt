/*
 * Holds one lecture's metadata and derives display strings from it, dropping blank parts.
 */
package ru.tellera.gestaltlectory

data class Lecture(
    val id: Int,
    val title: String,
    val authors: List<String>,
    val event: String,
    val location: String,
    val year: Int?,
    val summary: String,
    val sourceUrl: String,
    val hasArticle: Boolean,
    val audioUrl: String,
    val webUrl: String,
    val articleText: String = "",
) {
    /**
     * Titles that are empty or only whitespace fall back to a label numbered by id.
     */
    val displayTitle: String
        get() = title.ifBlank { "Лекция №$id" }

    /**
     * A null year and an empty author list become blank strings and are filtered out, so no stray
     * separators appear.
     */
    val subtitle: String
        get() = listOf(
            authors.joinToString(", "),
            year?.toString().orEmpty(),
            event,
        ).filter { it.isNotBlank() }.joinToString(" · ")

    /**
     * Always starts with the id, e.g. "7.".
     */
    val playerTitle: String
        get() = listOf("$id.", displayTitle, authors.joinToString(", "))
            .filter { it.isNotBlank() }
            .joinToString(" ")
}
