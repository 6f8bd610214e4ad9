/*
 * Declares an empty private class with no members or behavior.
 */
package ru.tellera.gestaltlectory

private class DownloadLectureApiModelOutline
