/*
 * Three reader themes, each carrying the label it is shown with.
 */
package ru.tellera.gestaltlectory

internal enum class ReaderTheme(val label: String) { Light("Свет"), Sepia("Сепия"), Dark("Ночь") }
