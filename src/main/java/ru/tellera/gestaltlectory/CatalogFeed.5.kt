/*
 * Shows a dialog for choosing one value of a catalog facet, narrowing the facet's values with a
 * typed query and reporting the choice through onSelect. Choosing a value calls only onSelect, so
 * the caller decides whether the dialog closes.
 */
package ru.tellera.gestaltlectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun CatalogFacetDialog(
    facet: Facet,
    facets: CatalogFacets,
    onClose: () -> Unit,
    onSelect: (String?) -> Unit
) {
    // The query persists across recompositions but starts empty each time the dialog enters
    // composition.
    val query = remember { mutableStateOf("") }
    val values = when (facet) {
        // Authors are pairs, and only their first elements are listed and passed to onSelect.
        Facet.Author -> facets.authors.map { it.first }
        Facet.Year -> facets.years
        Facet.Event -> facets.events
    }
    // The filtering reruns only when the value list or the query changes.
    val list = remember(values, query.value) { values.filter { matchesFacet(query.value, it) } }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(facet.title) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Years get no search field, so their query always stays empty.
                if (facet != Facet.Year) OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true)
                // A null selection clears the facet filter
                TextButton({ onSelect(null) }, Modifier.fillMaxWidth()) { Text(facet.all) }
                LazyColumn(Modifier.heightIn(max = 290.dp)) {
                    // Values double as item keys, so each facet's values must be distinct.
                    items(list, key = { it }) { value -> TextButton({ onSelect(value) }) { Text(value) } }
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Закрыть") } }
    )
}

// Every word of the query must be a prefix of some word of the value
private fun matchesFacet(query: String, value: String): Boolean {
    // The value is split into words once, and every query word is then checked against that same
    // list.
    val words = catalogWords(value)
    return catalogWords(query).all { word -> words.any { it.startsWith(word) } }
}
