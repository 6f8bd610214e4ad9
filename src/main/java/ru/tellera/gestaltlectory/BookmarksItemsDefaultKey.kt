/*
 * Function object that maps any argument to null; Void? allows no other result.
 */
package ru.tellera.gestaltlectory

/** Тип содержимого элемента по умолчанию: всегда null. */
object BookmarksItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
