/*
 * Compose effect cleanup that releases the held audio player when it is disposed.
 */
package ru.tellera.gestaltlectory

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerReleaseResult(
    private val player: AudioPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
