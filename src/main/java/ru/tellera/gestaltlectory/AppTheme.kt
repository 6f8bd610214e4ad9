/*
 * Theme choices, each carrying its user-facing display label.
 */
package ru.tellera.gestaltlectory

enum class AppTheme(val label: String) { System("Как в системе"), Light("Светлая"), Dark("Тёмная") }
