/*
 * A key function that ignores its item and always returns null.
 */
package ru.tellera.gestaltlectory

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
