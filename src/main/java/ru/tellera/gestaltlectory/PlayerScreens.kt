/*
 * Builds the Compose audio player UI: a compact bar that can be swiped away, and a full-screen
 * player with a seek bar, transport buttons, a tools row and two dialogs. Every widget reads live
 * state directly from the shared AudioPlayer, such as position, duration, wantsPlayback, queue,
 * sleep and playbackSpeed. Widgets change that state only through its methods, such as toggle,
 * seekTo, seekBy, jumpTo, setSpeed and setSleep, so recomposition keeps the views in step with
 * playback. Navigation and stopping are left to the caller's lambdas. FullPlayerScreen owns the
 * flags that open the queue and sleep dialogs, and each dialog clears its flag through onClose.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Speeds offered in the speed menu, in display order; the menu puts a check only on the entry
 * equal to player.playbackSpeed, so a speed not in this list shows no check mark.
 */
val PlaybackSpeeds = listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
/**
 * Compact player bar: a thin progress line above a play/pause button and a title that opens the
 * full player. The panel follows a horizontal drag and calls onDismiss on release if dragged far
 * enough, otherwise it returns to zero offset.
 */
@Composable
fun SlimPlayer(
    lecture: Lecture,
    player: AudioPlayer,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The gesture coroutine is started once with key Unit and is never restarted, so it reads the
    // latest onDismiss through this state instead of keeping the first lambda it saw.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Horizontal offset in pixels applied to the panel while dragging; it is reset to 0 on drag
    // end and on cancel.
    var displacement by remember { mutableFloatStateOf(0f) }
    // clipToBounds hides the part of the panel dragged past the bar's edges, and this background
    // fills the gap the panel leaves behind.
    Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).clipToBounds()) {
        // translationX is set inside graphicsLayer, so dragging only moves the drawing and does
        // not remeasure. size.width in onDragEnd is the width of the pointer area, so on a 1000 px
        // bar a release at -320 px dismisses and a release at 250 px snaps back.
        Column(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { translationX = displacement }
                .background(PlayerColors.panel)
                .pointerInput(Unit) {
                    // Swiping sideways past 30% of the width dismisses the player
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (abs(displacement) >= size.width * 0.30f) currentOnDismiss()
                            displacement = 0f
                        },
                        onDragCancel = { displacement = 0f },
                    ) { change, delta -> change.consume(); displacement += delta }
                }
                .semantics {
                    // Gives accessibility services a named action that dismisses the player just
                    // as the swipe does, since they cannot perform the drag gesture.
                    customActions = listOf(CustomAccessibilityAction("Закрыть плеер") {
                        currentOnDismiss(); true
                    })
                },
        ) {
            // The progress lambda is read at draw time. A duration of 0 gives 0 instead of
            // dividing by zero, and coerceIn clamps overshoot: position 30 000 of duration 60 000
            // draws a half bar, and 90 000 of 60 000 draws a full bar.
            LinearProgressIndicator(
                progress = {
                    if (player.duration > 0) {
                        (player.position.toFloat() / player.duration).coerceIn(
                            0f,
                            1f
                        )
                    } else 0f
                },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = PlayerColors.accent,
                trackColor = PlayerColors.button,
                drawStopIndicator = {},
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon follows player.wantsPlayback, so it shows the pause mark whenever
                // playback has been requested.
                IconButton(onClick = player::toggle) {
                    if (player.wantsPlayback) {
                        PauseMark(
                            PlayerColors.text,
                            16.dp,
                            "Пауза"
                        )
                    } else {
                        Icon(
                            Icons.Default.PlayArrow,
                            "Продолжить",
                            tint = PlayerColors.text
                        )
                    }
                }
                // Weight 1f gives the title all the width left after the button. The padded
                // clickable area is the tap target that calls onOpen, and long titles are cut to
                // one line with an ellipsis.
                Text(
                    lecture.playerTitle, modifier = Modifier.weight(1f)
                        .clickable(onClickLabel = "Открыть плеер", onClick = onOpen)
                        .padding(horizontal = 5.dp, vertical = 13.dp),
                    color = PlayerColors.text,
                    style = MaterialTheme.typography.titleSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Full player: a top bar with back and an overflow menu, then a cover image, lecture heading,
 * error row, seek bar, transport controls, tools row and an optional reader button. A null
 * onReader hides the reader button, and onBookmark is passed on to the tools row.
 */
@Composable
fun FullPlayerScreen(
    lecture: Lecture,
    player: AudioPlayer,
    onBack: () -> Unit,
    onStop: () -> Unit,
    onLecture: () -> Unit,
    onReader: (() -> Unit)?,
    onBookmark: () -> Unit,
) {
    // Open state for the overflow menu, the queue dialog and the sleep dialog; the dialog flags
    // are held here because the dialogs are drawn outside the scrolling column.
    var menuOpen by remember { mutableStateOf(false) }; var queueOpen by remember { mutableStateOf(false) }; var sleepOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
            Text("Плеер", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            Box {
                IconButton({ menuOpen = true }) { Icon(Icons.Default.MoreVert, "Действия плеера") }
                // Choosing the lecture entry closes the menu before calling onLecture, so the menu
                // is not left expanded.
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    DropdownMenuItem({ Text("К лекции") }, { menuOpen = false; onLecture() })
                    DropdownMenuItem({ Text("Остановить") }, onStop)
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // The body scrolls so all controls stay reachable on short screens, with a 14 dp gap
        // between sections.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher),
                contentDescription = null,
                modifier = Modifier.size(172.dp).clip(MaterialTheme.shapes.small),
            )
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Лекция №${lecture.id}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Text(lecture.displayTitle, style = MaterialTheme.typography.headlineSmall.copy(fontFamily = LectureTitle.fontFamily))
                if (lecture.subtitle.isNotBlank()) Text(lecture.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Shown only while player.playbackFailed is true; its retry button calls
            // player.resume.
            if (player.playbackFailed) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("Аудиозапись недоступна", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error); TextButton(player::resume) { Text("Повторить") } }
            PlayerSeekBar(player)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // seekBy takes milliseconds: -15 000 skips back 15 s, and 30 000 on the other
                // button skips forward 30 s.
                FilledTonalIconButton({ player.seekBy(-15_000) }, Modifier.size(48.dp)) { Text("-15", style = MaterialTheme.typography.labelMedium) }
                IconButton(player::toggle, Modifier.size(64.dp).clip(CircleShape).background(PlayerColors.accent)) {
                    if (player.wantsPlayback) PauseMark(PlayerColors.panel, 21.dp, "Пауза") else Icon(Icons.Default.PlayArrow, "Слушать", Modifier.size(32.dp), tint = PlayerColors.panel)
                }
                FilledTonalIconButton({ player.seekBy(30_000) }, Modifier.size(48.dp)) { Text("+30", style = MaterialTheme.typography.labelMedium) }
                // Shown only when player.hasNext is true; it jumps to the queue entry after
                // queueIndex.
                if (player.hasNext) IconButton({ player.jumpTo(player.queueIndex + 1) }) { Icon(Icons.Default.SkipNext, "Следующая") }
            }
            PlayerTools(player, { sleepOpen = true }, { queueOpen = true }, onBookmark)
            if (onReader != null) OutlinedButton(onReader, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small) { Icon(Icons.AutoMirrored.Filled.MenuBook, null); Spacer(Modifier.width(8.dp)); Text("Текст лекции") }
        }
    }
    // The dialogs are composed after the Column and appear only while their flag is true; each
    // onClose clears its own flag.
    if (queueOpen) QueueDialog(player) { queueOpen = false }; if (sleepOpen) SleepDialog(player) { sleepOpen = false }
}

/**
 * Seek slider with elapsed and total time. While the thumb moves, the slider shows the drag value
 * and seeks only once on release, so playback is not moved on every drag step.
 */
@Composable
private fun PlayerSeekBar(player: AudioPlayer) {
    // Keyed on lectureId, so a pending drag value is dropped when the lecture changes; null means
    // no drag is in progress and the slider follows player.position.
    var dragging by remember(player.lectureId) { mutableStateOf<Float?>(null) }
    // max is at least 1, so the slider range is never empty: with duration 0 the range is 0..1 and
    // the slider is disabled.
    val value = dragging ?: player.position.toFloat(); val max = maxOf(player.duration.toFloat(), 1f)
    Column(Modifier.fillMaxWidth()) {
        // The value is clamped into the range, so a position of 5000 with duration 0 (max 1) puts
        // the thumb at the end instead of off the track.
        Slider(
            value.coerceIn(0f, max),
            { dragging = it },
            Modifier.semantics { contentDescription = "Место в лекции" },
            enabled = player.duration > 0,
            valueRange = 0f..max,
            onValueChangeFinished = {
                dragging?.let { player.seekTo(it.toInt()) }; dragging = null
            },
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // While the player is preparing, the elapsed label shows a placeholder; otherwise it
            // formats value, so during a drag it previews the target time rather than the current
            // one.
            Text(
                if (player.isPreparing) "Подготовка…" else formatTime(value.toInt()),
                style = MaterialTheme.typography.labelMedium
            )
            Text(formatTime(player.duration), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Secondary controls that wrap onto extra lines on narrow screens: a speed menu, the sleep timer
 * button, a queue button shown only for several items, and a bookmark button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PlayerTools(
    player: AudioPlayer,
    onSleep: () -> Unit,
    onQueue: () -> Unit,
    onBookmark: () -> Unit,
) {
    // Expanded state of the speed dropdown, local to this row.
    var speedMenuOpen by remember { mutableStateOf(false) }
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box {
            OutlinedButton(
                { speedMenuOpen = true },
                shape = MaterialTheme.shapes.small
            ) {
                Text(
                    speedText(player.playbackSpeed),
                    modifier = Modifier.semantics {
                        contentDescription =
                            "Скорость воспроизведения"
                    })
            }
            DropdownMenu(speedMenuOpen, { speedMenuOpen = false }) {
                PlaybackSpeeds.forEach {
                    // trailingIcon takes a nullable composable, and null leaves every entry except
                    // the current speed without an icon.
                    DropdownMenuItem(
                        { Text(speedText(it)) },
                        { player.setSpeed(it); speedMenuOpen = false },
                        trailingIcon = if (it == player.playbackSpeed) {
                            { Icon(Icons.Default.Check, null) }
                        } else {
                            null
                        })
                }
            }
        }
        OutlinedButton(
            onSleep,
            shape = MaterialTheme.shapes.small
        ) {
            Text(
                when {
                    // sleep.option encodes the mode: AfterLecture means stop at the end of the
                    // lecture, and a positive value means a running timer whose label passes
                    // sleepSeconds times 1000 to formatTime. Any other value, including 0, shows
                    // the plain timer label.
                    player.sleep.option == AfterLecture -> "До конца лекции"; player.sleep.option > 0 -> "Таймер · ${
                        formatTime(player.sleepSeconds * 1000)
                    }"; else -> "Таймер сна"
                }
            )
        }
        // Hidden when the queue has one entry or none; the position is shown 1-based, so
        // queueIndex 0 of 3 reads 1/3.
        if (player.queue.size > 1) OutlinedButton(
            onQueue,
            shape = MaterialTheme.shapes.small
        ) { Text("Очередь · ${player.queueIndex + 1}/${player.queue.size}") }
        // Enabled only when player.hasMedia is true and the player is not preparing.
        IconButton(onBookmark, enabled = player.hasMedia && !player.isPreparing) {
            Icon(
                Icons.Default.Bookmark,
                "Добавить закладку"
            )
        }
    }
}

/**
 * Lists sleepOptions as buttons: AfterLecture is labelled as stopping at the end of the lecture,
 * and other values are labelled as minutes. Choosing one calls setSleep and closes the dialog; the
 * disable button, shown only when option is not 0, calls setSleep(0).
 */
@Composable
private fun SleepDialog(player: AudioPlayer, onClose: () -> Unit) {
    AlertDialog(
        onClose,
        title = { Text("Таймер сна") },
        text = {
            Column {
                sleepOptions.forEach {
                    TextButton(
                        { player.setSleep(it); onClose() },
                        Modifier.fillMaxWidth()
                    ) { Text(if (it == AfterLecture) "До конца лекции" else "$it минут") }
                }
            }
        },
        confirmButton = {
            if (player.sleep.option != 0) TextButton(
                {
                    player.setSleep(
                        0
                    ); onClose()
                })
            { Text("Отключить") }
        },
        dismissButton = { TextButton(onClose) { Text("Отмена") } },
    )
}

/**
 * Scrollable list of queue entries, capped at 350 dp in height; tapping an entry calls jumpTo with
 * its index and closes the dialog.
 */
@Composable
private fun QueueDialog(player: AudioPlayer, onClose: () -> Unit) {
    AlertDialog(
        onClose,
        title = { Text("Очередь воспроизведения") },
        text = {
            LazyColumn(Modifier.heightIn(max = 350.dp).fillMaxWidth()) {
                // Items are keyed by lecture.id, so ids in the queue must be unique, because
                // LazyColumn throws on duplicate keys.
                itemsIndexed(player.queue, key = { _, lecture -> lecture.id }) { index, lecture ->
                    val current =
                        index == player.queueIndex.takeIf { it in player.queue.indices } ?: 0
                    // current compares index with queueIndex, falling back to 0 when queueIndex is
                    // outside the queue; with 3 entries and queueIndex 5, the first entry is
                    // marked.
                    ListItem(
                        headlineContent = {
                            Text(
                                "${index + 1}. ${lecture.playerTitle}",
                                color = if (current) MaterialTheme.colorScheme.primary else Color.Unspecified,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        modifier = Modifier.clickable {
                            // The test tag gives each row a stable id of the form queue-item-N for
                            // UI tests, and the content description states the 1-based position
                            // and title.
                            player.jumpTo(index); onClose()
                        }.testTag("queue-item-$index")
                            .semantics(mergeDescendants = false) {
                                contentDescription =
                                    "Перейти к сегменту ${index + 1}: ${lecture.displayTitle}"
                            },
                        trailingContent = {
                            Icon(
                                if (current) Icons.Default.Check else Icons.Default.PlayArrow,
                                contentDescription = if (current) "Текущий сегмент" else "Сегмент ${index + 1}",
                            )
                        },
                    )
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Готово") } },
    )
}

/**
 * Draws a pause sign from two full-height bars, each 30% of size wide and pushed apart by
 * SpaceBetween; a 16 dp mark gets 4.8 dp bars with a 6.4 dp gap. description becomes the content
 * description.
 */
@Composable
private fun PauseMark(color: Color, size: Dp, description: String) {
    Row(Modifier.size(size).semantics { contentDescription = description }, horizontalArrangement = Arrangement.SpaceBetween) {
        Box(
            Modifier
                .fillMaxHeight()
                .width(size * 0.3f)
                .background(color)
        )
        Box(
            Modifier
                .fillMaxHeight()
                .width(size * 0.3f)
                .background(color)
        )
    }
}

/**
 * Formats a speed for display by dropping a trailing ".0" and turning the decimal point into a
 * comma: 1.0f gives "1×", 1.25f gives "1,25×" and 0.75f gives "0,75×".
 */
private fun speedText(speed: Float) = "${
    speed.toString().removeSuffix(".0").replace('.', ',')
}×"

/**
 * Milliseconds as m:ss, or h:mm:ss from one hour: 75 000 gives "1:15" and 3 725 000 "1:02:05".
 */
fun formatTime(millis: Int): String {
    val seconds = (millis / 1000).coerceAtLeast(0)
    val minutes = seconds / 60 % 60
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, minutes, seconds % 60)
    else "%d:%02d".format(minutes, seconds % 60)
}
