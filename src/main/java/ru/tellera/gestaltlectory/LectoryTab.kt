/*
 * Bottom navigation tabs of the app, each pairing a Russian caption with a Material icon shown
 * beside it.
 */
package ru.tellera.gestaltlectory

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

enum class LectoryTab(val label: String, val icon: ImageVector) {
    Catalog("Каталог", Icons.Filled.Search),
    Library("Моё", Icons.Filled.Star),
    More("Ещё", Icons.Filled.MoreVert),
}
