/*
 * Two font choices for the reader, sans-serif and serif, each with a display label.
 */
package ru.tellera.gestaltlectory

import androidx.compose.ui.text.font.FontFamily

/** Семейство шрифта экрана чтения. */
internal enum class ReaderTypeface(val label: String, val family: FontFamily) {
    Sans("Без засечек", FontFamily.SansSerif),
    Serif("С засечками", FontFamily.Serif),
}
