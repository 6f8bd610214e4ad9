/*
 * Content-type function that returns null for any lecture it is given.
 */
package ru.tellera.gestaltlectory

/** Всегда null. */
object RelatedNullContentType : (Lecture) -> Any? {
    override fun invoke(item: Lecture): Any? = null
}
