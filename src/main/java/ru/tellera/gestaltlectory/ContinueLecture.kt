/*
 * Pairs a lecture with its saved listening progress.
 */
package ru.tellera.gestaltlectory

data class ContinueLecture(
    val lecture: Lecture,
    val progress: LectureProgress,
)
