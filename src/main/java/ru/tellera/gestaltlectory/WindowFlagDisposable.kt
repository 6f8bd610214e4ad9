/*
 * On disposal, clears the window flag only if it was not already set beforehand.
 */
package ru.tellera.gestaltlectory

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposable(private val hadFlag: Boolean, private val window: Window?, private val flag: Int) :
    DisposableEffectResult {
    override fun dispose() {
        if (!hadFlag) window?.clearFlags(flag)
    }
}
