/*
 * Stores a lecture's download progress in an observable map keyed by lecture id, replacing any
 * older value.
 */
package ru.tellera.gestaltlectory

import androidx.compose.runtime.snapshots.SnapshotStateMap

private suspend fun recordDownloadProgress(
    downloadProgress: SnapshotStateMap<Int, Int>,
    lecture: Lecture,
    progress: Int
) {
    downloadProgress[lecture.id] = progress
}
