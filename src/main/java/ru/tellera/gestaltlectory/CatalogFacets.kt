/*
 * Builds the filter choices for a lecture list. Authors come with how many lectures name each one,
 * and are ordered by a Russian-locale collator. Years are distinct, newest first, as strings.
 * Events are distinct, non-blank and collated the same way.
 */
package ru.tellera.gestaltlectory

import java.text.Collator
import java.util.Locale

class CatalogFacets(lectures: List<Lecture>) {
    /**
     * Duplicates are removed per lecture first, so an author listed twice on one lecture still
     * counts once.
     */
    val authors = lectures.flatMap { lecture -> lecture.authors.distinct() }
        .groupingBy { it }
        .eachCount()
        .toList()
        .sortedWith { first, second -> Sorter.compare(first.first, second.first) }
    val years = lectures.mapNotNull(Lecture::year)
        .distinct()
        .sortedDescending()
        .map(Int::toString)
    val events = lectures.map { it.event }
        .filter(String::isNotBlank)
        .distinct()
        .sortedWith(Sorter)

    private companion object {
        // Collator is not thread-safe, so each thread gets its own instance.
        val CollatorHolder = object : ThreadLocal<Collator>() {
            override fun initialValue() = Collator.getInstance(Locale.forLanguageTag("ru"))
        }
        val Sorter = Comparator<String> { first, second ->
            CollatorHolder.get().compare(first, second)
        }
    }
}
