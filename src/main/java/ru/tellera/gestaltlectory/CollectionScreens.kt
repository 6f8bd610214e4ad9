/*
 * Compose screens and dialogs for the user's lecture library: the main list screen, a picker that
 * adds lectures to a collection, a dialog for naming a collection, and a dialog for choosing
 * export parts. The screens keep no library data themselves. Favorites, downloads, collections,
 * the current section and the open collection all come in as parameters, and every user action
 * goes back out through a callback. The dialogs hold only short-lived local state with remember,
 * such as the text being typed, the picker mode or the checked parts. They pass a trimmed name or
 * the chosen set to the caller, and they never close themselves; the caller has to stop showing
 * them.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The header and the body are chosen separately. The header shows the section chips when no
 * collection is open and the collection toolbar when one is. The body depends on section alone, so
 * Bookmarks shows the bookmarks slot even while a collection is open. In every other section, an
 * open collection lists its lectures and a closed one lists either the collection index or the
 * favorites.
 */
@Composable
@Suppress("LongParameterList")
fun MyLecturesScreen(
    favorites: Set<Int>,
    downloaded: Set<Int>,
    collections: List<LectureCollection>,
    section: LibrarySection,
    active: LectureCollection?,
    lookup: (Int) -> Lecture?,
    onSection: (LibrarySection) -> Unit,
    onCollection: (String?) -> Unit,
    onOpen: (Int) -> Unit,
    onCreate: () -> Unit,
    onRename: (LectureCollection) -> Unit,
    onDelete: (LectureCollection) -> Unit,
    onRemove: (LectureCollection, Int) -> Unit,
    bookmarks: @Composable () -> Unit,
    onCatalog: () -> Unit,
    onPlayCollection: (LectureCollection) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // Which chip is highlighted follows the section parameter only, so a tap has no
            // visible effect until the caller passes back the new section.
            if (active == null) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    LibrarySection.entries.forEach { item ->
                        FilterChip(
                            selected = section == item,
                            onClick = { onSection(item) },
                            label = { Text(item.label, maxLines = 1) },
                        )
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Passing null to onCollection asks the caller to close the open collection
                    // and go back to the chips and the index.
                    IconButton(onClick = { onCollection(null) }) {
                        Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back))
                    }
                    Text(
                        active.name,
                        Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The menu flag lives only inside the open-collection branch. Closing the
                    // collection removes this state, so the menu starts closed the next time a
                    // collection opens.
                    var menu by remember { mutableStateOf(false) }
                    Box {
                        IconButton(onClick = { menu = true }) {
                            Icon(Icons.Rounded.MoreVert, stringResource(R.string.more))
                        }
                        DropdownMenu(menu, { menu = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.rename)) },
                                onClick = { menu = false; onRename(active) },
                            )
                            // Delete is offered only for an empty collection; a collection that
                            // still holds lectures can only be renamed from here.
                            if (active.lectures.isEmpty()) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.delete)) },
                                    onClick = { menu = false; onDelete(active) },
                                )
                            }
                        }
                    }
                }

                // The play button is hidden for an empty collection, so onPlayCollection always
                // receives one that has at least one lecture.
                if (active.lectures.isNotEmpty()) {
                    Button(
                        onClick = { onPlayCollection(active) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        shape = MaterialTheme.shapes.small,
                    ) { Text(stringResource(R.string.listen_collection)) }
                }
            }
        }

        when (section) {
            LibrarySection.Bookmarks -> bookmarks()
            else -> {
                // weight(1f) gives the list all the height left below the header inside the outer
                // Column.
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The collection index appears only in the Collections section with nothing
                    // open. Once a collection is open, the code falls through to the lecture list
                    // below.
                    if (section == LibrarySection.Collections && active == null) {
                        // With no collections, the empty-state action and the create button both
                        // call onCreate; only one of them is shown.
                        if (collections.isEmpty()) {
                            item {
                                LectoryEmptyState(
                                    "Подборок пока нет",
                                    action = "Новая подборка",
                                    onAction = onCreate,
                                )
                            }
                        } else {
                            item {
                                OutlinedButton(
                                    onCreate,
                                    Modifier.padding(horizontal = 18.dp),
                                ) { Text(stringResource(R.string.create_collection)) }
                            }
                        }
                        // Rows are keyed by collection id, so LazyColumn needs the ids to be
                        // unique. A tap reports the collection's name rather than its id.
                        items(collections, key = { it.id }) { item ->
                            TextButton(onClick = { onCollection(item.name) }) { Text(item.name) }
                        }
                    } else {
                        // An open collection keeps its own lecture order. Otherwise the favorites
                        // are sorted by id, so {7, 2, 5} is shown as 2, 5, 7.
                        val ids = active?.lectures ?: favorites.sorted()
                        if (ids.isEmpty()) {
                            item {
                                LectoryEmptyState(
                                    if (active == null) {
                                        "В избранном пока нет лекций"
                                    } else {
                                        "Подборка пока пуста"
                                    },
                                    action = "Открыть каталог",
                                    onAction = onCatalog,
                                )
                            }
                        }
                        // Lecture ids are the item keys, so a collection holding the same id twice
                        // breaks LazyColumn's unique-key rule. If lookup returns null, that item
                        // renders nothing instead of a row.
                        items(ids, key = { it }) { id ->
                            val lecture = lookup(id) ?: return@items
                            // The favorite and downloaded flags are checked against the full sets
                            // for every row, including rows inside a collection.
                            LectureRow(
                                lecture = lecture,
                                favorite = id in favorites,
                                downloaded = id in downloaded,
                                onOpen = { onOpen(id) },
                                onRemove = active?.let { collection -> { onRemove(collection, id) } },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Works in two modes. List mode shows the existing collections and calls onExisting on a tap.
 * Create mode shows a name field, and its confirm button sends the trimmed name to onCreate. The
 * dialog opens in create mode only when there are no collections. Since remember has no key,
 * collections that arrive later do not change the mode already chosen. count only appears in the
 * title.
 */
@Composable
fun CollectionPicker(
    collections: List<LectureCollection>,
    count: Int,
    onDismiss: () -> Unit,
    onExisting: (LectureCollection) -> Unit,
    onCreate: (String) -> Unit,
) {
    var creating by remember { mutableStateOf(collections.isEmpty()) }
    var name by remember { mutableStateOf("") }
    // In list mode the confirm button is always enabled and just switches to create mode. In
    // create mode it stays disabled until the name contains a non-blank character.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (creating) onCreate(name.trim()) else creating = true
                },
                enabled = !creating || name.isNotBlank(),
            ) {
                Text(if (creating) "Сохранить" else "Новая подборка")
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text("В подборку · $count") },
        text = {
            if (creating) {
                // Input is cut to 80 characters on every change, so a pasted 100-character name
                // keeps only its first 80.
                OutlinedTextField(
                    name,
                    { name = it.take(LectureCollection.NameLength) },
                    label = { Text(stringResource(R.string.collection_name)) },
                    singleLine = true,
                )
            } else {
                // The list height is capped at 280dp and made scrollable, so a long list of
                // collections scrolls inside the dialog.
                Column(
                    Modifier
                        .heightIn(max = 280.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    collections.forEach { item ->
                        TextButton(
                            onClick = { onExisting(item) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(item.name) }
                    }
                }
            }
        },
    )
}

/**
 * Serves both creating and renaming: an empty initial gives the "new collection" title, anything
 * else the rename title. Keying remember on initial resets the field whenever a different initial
 * name is passed in.
 */
@Composable
fun CollectionNameDialog(
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    var name by remember(initial) { mutableStateOf(initial) }
    // Saving sends the trimmed text. Whitespace-only input such as "   " keeps the save button
    // disabled, so onSave never receives an empty name.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(name.trim()) },
                enabled = name.isNotBlank(),
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = {
            Text(
                if (initial.isEmpty()) {
                    "Новая подборка"
                } else {
                    "Переименовать подборку"
                },
            )
        },
        text = {
            OutlinedTextField(
                name,
                { name = it.take(LectureCollection.NameLength) },
                label = { Text(stringResource(R.string.collection_name)) },
                singleLine = true,
            )
        },
    )
}

/** Все части по умолчанию включены; пользователь только снимает лишнее. */
@Composable
fun ExportPartsDialog(
    onDismiss: () -> Unit,
    onExport: (Set<TransferPart>) -> Unit,
) {
    // Every toggle replaces the selection with a new set instead of changing it in place, and that
    // new value triggers recomposition. Export stays disabled while nothing is checked, so
    // onExport never receives an empty set.
    var selected by remember { mutableStateOf(TransferPart.entries.toSet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onExport(selected) },
                enabled = selected.isNotEmpty(),
            ) { Text(stringResource(R.string.export)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.export_title)) },
        text = {
            Column {
                TransferPart.entries.forEach { part ->
                    val checked = part in selected
                    // The whole row is the toggle target and is announced with the checkbox role.
                    // It stays at least 42dp tall, which gives a larger touch area than the
                    // checkbox alone.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 42.dp)
                            .toggleable(
                                value = checked,
                                role = Role.Checkbox,
                                onValueChange = { on ->
                                    selected = if (on) selected + part else selected - part
                                },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onCheckedChange makes the checkbox display-only. Taps are handled
                        // once by the row's toggleable, not by both the row and the checkbox.
                        Checkbox(checked = checked, onCheckedChange = null)
                        Spacer(Modifier.width(10.dp))
                        Text(part.label)
                    }
                }
            }
        },
    )
}
