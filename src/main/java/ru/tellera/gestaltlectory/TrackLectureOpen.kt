/*
 * Reports a lecture's view by its id; any thrown failure is swallowed.
 */
package ru.tellera.gestaltlectory

internal suspend fun trackLectureOpen(api: ApiClient, lecture: Lecture, store: LocalStore) {
    runCatching { api.trackLectureView(lecture.id, store.appStatsSessionId()) }
}
