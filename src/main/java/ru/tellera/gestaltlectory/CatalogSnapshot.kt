/*
 * Holds a catalog list with its last check and verification times, and answers id lookups, prefix
 * word searches and paging. Search uses a lazily built index for each lecture with two word lists:
 * main catalog fields only, and those plus summary words. Main-field matches come before
 * summary-only ones. needsCheck and needsFullSync report true after a day or a week, or when a
 * stored time lies in the future.
 */
package ru.tellera.gestaltlectory

data class CatalogSnapshot(
    val items: List<Lecture>,
    val checkedAt: Long,
    val verifiedAt: Long,
) {
    private val indexed = items.associateBy(Lecture::id)
    private val searchIndex by lazy {
        items.map { lecture ->
            val main = lecture.catalogFields().flatMap(::catalogWords).distinct()
            Entry(lecture, main, (main + catalogWords(lecture.summary)).distinct())
        }
    }

    fun get(id: Int) = indexed[id]

    fun page(search: String, requestedPage: Int, size: Int = 40): LecturePage {
        val matched = matching(search, newestFirst = false)
        // For example, 81 matches at size 40 give 3 pages, zero matches still give one empty page,
        // and an out-of-range page number is clamped.
        val pages = ((matched.size + size - 1) / size).coerceAtLeast(1)
        val page = requestedPage.coerceIn(1, pages)
        val pageItems = matched.drop((page - 1) * size).take(size)
        return LecturePage(pageItems, page, pages, matched.size)
    }

    fun matching(search: String, newestFirst: Boolean): List<Lecture> {
        // Only the first eight search words count, and a search with no words returns the whole
        // list unfiltered.
        val terms = catalogWords(search).take(MaxTerms)
        if (terms.isEmpty()) return if (newestFirst) items.asReversed() else items
        val searchable = if (newestFirst) searchIndex.asReversed() else searchIndex
        // Matches in the main fields come first, then those found only with the summary.
        val mainMatches = searchable.filter { entry -> entry.main.hasPrefix(terms) }
        val summaryMatches = searchable.filter { entry ->
            !entry.main.hasPrefix(terms) && entry.all.hasPrefix(terms)
        }
        return (mainMatches + summaryMatches).map(Entry::lecture)
    }

    private fun List<String>.hasPrefix(terms: List<String>) =
        terms.all { term -> any { word -> word.startsWith(term) } }

    fun needsCheck(now: Long) = checkedAt > now || now - checkedAt >= CatalogCheckInterval

    fun needsFullSync(now: Long) = verifiedAt > now || now - verifiedAt >= CatalogVerifyInterval

    fun matchesNewest(probe: LecturePage): Boolean {
        val newest = probe.items.singleOrNull()?.forCatalog()
        return probe.total == items.size && newest == items.lastOrNull()
    }

    private class Entry(
        val lecture: Lecture,
        val main: List<String>,
        val all: List<String>,
    )

    companion object {
        private const val Day = 24 * 60 * 60 * 1_000L
        private const val CatalogCheckInterval = Day
        private const val CatalogVerifyInterval = 7 * Day
        private const val MaxTerms = 8
    }
}
