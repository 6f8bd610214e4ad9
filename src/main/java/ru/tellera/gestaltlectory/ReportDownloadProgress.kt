/*
 * Passes a progress value unchanged to a suspending callback.
 */
package ru.tellera.gestaltlectory

private suspend fun reportDownloadProgress(
    onProgress: suspend (Int) -> Unit,
    progress: Int
) {
    // Suspends until the callback returns.
    onProgress(progress)
}
