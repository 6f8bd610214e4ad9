/*
 * Content-type function returning null for every lecture, ignoring its argument.
 */
package ru.tellera.gestaltlectory

/** Всегда null. */
object CatalogFeedNullContentType : (Lecture) -> Any? {
    override fun invoke(item: Lecture): Any? = null
}
