/*
 * Three line-spacing presets for the reader, each with a label and an extra spacing amount.
 */
package ru.tellera.gestaltlectory

/** Дополнительный интервал между строками только для экрана чтения. */
internal enum class ReaderSpacing(val label: String, val extra: Int) {
    Tight("Компактный", 5),
    Normal("Обычный", 10),
    Loose("Свободный", 15),
}
