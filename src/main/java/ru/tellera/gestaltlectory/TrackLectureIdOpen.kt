/*
 * Reports a view of a lecture id with the stats session; failures are ignored.
 */
package ru.tellera.gestaltlectory

private suspend fun trackLectureIdOpen(api: ApiClient, id: Int, store: LocalStore) {
    runCatching { api.trackLectureView(id, store.appStatsSessionId()) }
}
