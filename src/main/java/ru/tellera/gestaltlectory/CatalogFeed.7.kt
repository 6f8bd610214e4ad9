/*
 * Draws a tappable "continue listening" card for one lecture, plus the thin progress bar it uses.
 * Inside the card, the left text column opens the lecture through onOpen and the play button calls
 * onPlay. A close button appears only when the caller passes onDismiss. ContinueRow calls
 * ProgressBar with the item's listened fraction, and only when that fraction is present.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ContinueRow(
    item: ContinueLecture,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    onDismiss: (() -> Unit)? = null,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets this column take all width the buttons leave, so the buttons stay
            // pinned at the end. Because clickable comes before padding, the 10.dp vertical
            // padding is part of the tap area.
            Column(
                modifier = Modifier.weight(1f).clickable(onClick = onOpen).padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Продолжить с ${item.progress.position.formatTime()}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                )
                Text(
                    item.lecture.displayTitle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = lectureTitle,
                )
                // When fraction is null the bar is left out, and the column holds only the two
                // texts.
                item.progress.fraction?.let { ProgressBar(it, "Прослушано") }
            }
            IconButton(onPlay) { Icon(Icons.Filled.PlayArrow, "Продолжить") }
            // The default null for onDismiss leaves the card with just the play button.
            if (onDismiss != null) {
                IconButton(onDismiss) { Icon(Icons.Filled.Close, "Скрыть") }
            }
        }
    }
}

@Composable
fun ProgressBar(value: Float, label: String) {
    // Progress is passed as a lambda, so value is read when the indicator draws. The empty
    // drawStopIndicator lambda draws nothing at the track end.
    LinearProgressIndicator(
        progress = { value },
        modifier =
            Modifier.fillMaxWidth().height(3.dp).semantics(mergeDescendants = false) {
                contentDescription = label
            },
        drawStopIndicator = {},
    )
}
