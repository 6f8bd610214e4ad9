/*
 * Groups the five colours a reader palette gives the UI.
 */
package ru.tellera.gestaltlectory

import androidx.compose.ui.graphics.Color

internal data class ReaderColors(
    val background: Color,
    val panel: Color,
    val text: Color,
    val muted: Color,
    val selected: Color
)
