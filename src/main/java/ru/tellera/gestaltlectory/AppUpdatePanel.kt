/*
 * Renders the app-update section from a snapshot of UpdateState and sends its button clicks to
 * AppUpdates. It holds no state of its own, so each recomposition shows whatever the state
 * currently says. When a release is known, a busy state shows progress with a cancel action, and
 * otherwise one button either downloads or, once ready, installs. The manual check button is
 * hidden during busy work and disabled while a check runs, and any non-empty error text is shown
 * beneath.
 */
package ru.tellera.gestaltlectory

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AppUpdatePanel(updates: AppUpdates, state: UpdateState) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Версия 1.9.4", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        val release = state.release
        if (release != null) {
            Text("Доступна версия ${release.version}", fontWeight = FontWeight.SemiBold)
            // While busy, a null progress means no percentage is known yet, so an indeterminate
            // bar is shown instead of a filled one.
            if (state.busy) {
                state.progress?.let {
                    Text("Загрузка обновления: $it%")
                    // Progress is read as a percentage, so a value of 45 fills the bar to 0.45.
                    LinearProgressIndicator(progress = { it / 100f }, modifier = Modifier.fillMaxWidth())
                } ?: run {
                    Text("Проверка обновления…")
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                TextButton(onClick = updates::cancel) { Text("Отмена") }
            } else {
                // Install needs an Activity, so if the composition context is not one, the click
                // does nothing.
                Button(
                    onClick = { if (state.ready) (context as? Activity)?.let(updates::install) else updates.download() },
                    enabled = !state.checking
                ) {
                    Icon(Icons.Default.Refresh, null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (state.ready) "Установить обновление" else "Скачать обновление")
                }
            }
        } else if (state.checked) Text("Установлена последняя версия")
        // An empty string means there is no error, so nothing extra is drawn.
        if (state.message.isNotEmpty()) Text(state.message, color = MaterialTheme.colorScheme.error)
        if (!state.busy) OutlinedButton(onClick = { updates.checkForUpdates() }, enabled = !state.checking) {
            Icon(Icons.Default.Refresh, null)
            Spacer(Modifier.width(8.dp))
            Text(if (state.checking) "Проверка…" else "Проверить обновления")
        }
        Spacer(Modifier.height(4.dp))
    }
}
