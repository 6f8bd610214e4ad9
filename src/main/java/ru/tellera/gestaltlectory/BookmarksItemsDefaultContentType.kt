/*
 * Function object that maps any argument to null; Void? allows no other result.
 */
package ru.tellera.gestaltlectory

/** Тип содержимого элемента по умолчанию: всегда null. */
object BookmarksItemsDefaultContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
