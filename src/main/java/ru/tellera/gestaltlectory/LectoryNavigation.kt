/*
 * Builds the app's navigation UI pieces in Compose: a bottom tab bar with one cell per LectoryTab
 * entry, a section header with an optional back arrow, the "more" menu list and a row of two
 * library shortcut buttons. None of these composables keep any state. The selected tab, the unread
 * flags and every click handler come from the caller, so the caller owns navigation and must
 * recompose with new values before anything on screen changes. Unread state is only ever shown as
 * a dot badge, never as a count. LectoryMoreScreen builds all of its rows through the private
 * MoreEntry.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Draws one cell per LectoryTab entry, in the enum's declaration order. A click only reports the
 * tab through onSelect. The highlight moves only when the caller passes that tab back as selected.
 */
@Composable
fun LectoryBottomBar(
    selected: LectoryTab,
    unread: Boolean,
    onSelect: (LectoryTab) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(color = colors.surface) {
        Column {
            HorizontalDivider(color = colors.outlineVariant)
            // selectableGroup on the row, together with Role.Tab on each cell, lets accessibility
            // services treat the cells as a single-choice tab set.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
            ) {
                LectoryTab.entries.forEach { tab ->
                    val isSelected = tab == selected
                    // weight(1f) splits the row evenly, so with N entries each cell gets 1/N of
                    // the width. selectable comes before padding, so the clickable area includes
                    // the 5dp vertical padding. heightIn then applies inside that padding, which
                    // makes every cell at least 55dp tall.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .selectable(
                                selected = isSelected,
                                onClick = { onSelect(tab) },
                                role = Role.Tab,
                            )
                            .padding(vertical = 5.dp)
                            .heightIn(min = 45.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // This is a fixed 50x26dp pill behind the icon. It is filled only for the
                        // selected tab; unselected tabs use the surface colour, so the pill
                        // disappears into the bar.
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = if (isSelected) {
                                colors.secondaryContainer
                            } else {
                                colors.surface
                            },
                            contentColor = if (isSelected) {
                                colors.onSecondaryContainer
                            } else {
                                colors.onSurfaceVariant
                            },
                            modifier = Modifier.size(width = 50.dp, height = 26.dp),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                BadgedBox(
                                    badge = { if (tab == LectoryTab.More && unread) Badge() },
                                ) {
                                    // The icon has no content description because the label below
                                    // it already names the tab.
                                    Icon(
                                        imageVector = tab.icon,
                                        contentDescription = null,
                                        modifier = Modifier.size(19.dp),
                                    )
                                }
                            }
                        }
                        // The label repeats the selection state through colour and weight. It is
                        // limited to one line with no overflow setting, so a long label is cut off
                        // rather than ellipsized.
                        Text(
                            text = tab.label,
                            style = MaterialTheme.typography.labelMedium,
                            color = if (isSelected) colors.primary else colors.onSurfaceVariant,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Passing no onBack, which is the default null, gives a header with the title only and no back
 * arrow.
 */
@Composable
fun LectorySectionHeader(
    title: String,
    onBack: (() -> Unit)? = null,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
            // A long title wraps to at most two lines and then ends in an ellipsis. The row keeps
            // a minimum height of 52dp, whether or not the arrow is present.
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 6.dp),
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The divider sits outside the padded row, so it runs across the full width.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/**
 * Shows a fixed list of five entries in a scrollable column, so every entry stays reachable on
 * short screens. Only the news and messages entries receive unread flags.
 */
@Composable
fun LectoryMoreScreen(
    onNews: () -> Unit,
    onMessages: () -> Unit,
    onSettings: () -> Unit,
    onAbout: () -> Unit,
    onUpdates: () -> Unit,
    unreadNews: Boolean,
    unreadMessages: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
    ) {
        MoreEntry("Новости", Icons.Default.Notifications, unread = unreadNews, onClick = onNews)
        MoreEntry(
            "Переписка с администратором",
            Icons.Default.Email,
            unread = unreadMessages,
            onClick = onMessages,
        )
        // Settings and about pass no unread value, so they fall back to false and never show a
        // badge.
        MoreEntry("Настройки", Icons.Default.Settings, onClick = onSettings)
        // This is the only entry with a second line. Its text is a fixed literal, not read from
        // the installed package.
        MoreEntry(
            "Обновление приложения",
            Icons.Default.Refresh,
            secondary = "Версия 1.9.4",
            onClick = onUpdates,
        )
        MoreEntry("О проекте", Icons.Default.Info, onClick = onAbout)
    }
}

/**
 * Emits two sibling nodes, the list item and then an inset divider. The caller's Column stacks
 * them, and each entry brings its own separator below it.
 */
@Composable
private fun MoreEntry(
    label: String,
    icon: ImageVector,
    unread: Boolean = false,
    secondary: String? = null,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(label) },
        supportingContent = secondary?.let { text -> { Text(text) } },
        leadingContent = {
            BadgedBox(badge = { if (unread) Badge() }) {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
        },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        modifier = Modifier.clickable(onClick = onClick),
    )
    // The divider starts 56dp from the left edge, so the icon column has no rule beneath it. It
    // stops 16dp short of the right edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp, end = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * Lays out two outlined buttons side by side, one for offline content and one for history. Each
 * button just forwards its click to the matching callback.
 */
@Composable
fun LibraryDestinations(
    onOffline: () -> Unit,
    onHistory: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both buttons use weight(1f), so they always share the row width equally, with an 8dp gap
        // between them set by spacedBy.
        OutlinedButton(
            onClick = onOffline,
            modifier = Modifier.weight(1f),
            shape = MaterialTheme.shapes.small,
        ) {
            Icon(Icons.Default.CloudOff, contentDescription = null)
            Spacer(Modifier.width(7.dp))
            Text("Оффлайн")
        }
        OutlinedButton(
            onClick = onHistory,
            modifier = Modifier.weight(1f),
            shape = MaterialTheme.shapes.small,
        ) {
            Icon(Icons.Default.History, contentDescription = null)
            Spacer(Modifier.width(7.dp))
            Text("История")
        }
    }
}
