package ru.tellera.gestaltlectory

import androidx.compose.ui.graphics.Color

/**
 * Fixed player colors for the panel, button, track, regular and muted text, and the accent.
 */
internal object PlayerColors {
    val panel = Color(0xFF153D36)

    val button = Color(0xFF2F564B)

    val track = Color(0xFF78998B)

    val text = Color(0xFFFAF8F3)

    val muted = Color(0xFFD1E2D9)

    val accent = Gold
}
