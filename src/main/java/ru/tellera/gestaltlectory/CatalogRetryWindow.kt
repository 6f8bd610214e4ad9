/*
 * Tracks when a catalog retry is allowed, keeping the furthest recorded deadline and reporting the
 * seconds left rounded up.
 */
package ru.tellera.gestaltlectory

class CatalogRetryWindow {
    private var retryAt = 0L

    fun record(retryAfter: Int?, now: Long) {
        val seconds = (retryAfter ?: 60).coerceIn(1, 60 * 60)
        retryAt = maxOf(retryAt, now + seconds * 1_000L)
    }

    fun remainingSeconds(now: Long): Int {
        val milliseconds = (retryAt - now).coerceAtLeast(0)
        return ((milliseconds + 999L) / 1_000L).toInt()
    }
}
