/*
 * Derives listened state and a progress fraction from position, duration and finished flag.
 */
package ru.tellera.gestaltlectory

data class LectureProgress(val position: Int, val duration: Int, val finished: Boolean, val read: Int) {
    val listened: Boolean get() = finished || position > 0
    val fraction: Float? get() = when {
        finished -> 1f
        // For example, 30 of 120 gives 0.25, and overshoot clamps to 1.
        position > 0 && duration > 0 -> (position.toFloat() / duration).coerceIn(0f, 1f)
        else -> null
    }
}
