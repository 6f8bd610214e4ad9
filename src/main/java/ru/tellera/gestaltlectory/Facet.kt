/*
 * Catalog filter facets, each with a heading and an all-values caption.
 */
package ru.tellera.gestaltlectory

enum class Facet(val title: String, val all: String) {
    Author("Автор", "Все авторы"),
    Year("Год", "За все годы"),
    Event("Мероприятие", "Все мероприятия"),
}
