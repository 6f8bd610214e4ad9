/*
 * Lifecycle states that select a download job's status label.
 */
package ru.tellera.gestaltlectory

enum class DownloadState { Queued, Running, Retry, Failed }
