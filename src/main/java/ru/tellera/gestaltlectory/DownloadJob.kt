/*
 * Holds one download's queue entry and renders it two ways: a Russian status label chosen by
 * state, and a JSON string that leaves out id.
 */
package ru.tellera.gestaltlectory

import java.util.UUID

import org.json.JSONObject

data class DownloadJob(
    val id: Int,
    val token: UUID,
    val title: String,
    val state: DownloadState,
    val progress: Int? = null,
    val queuedAt: Long = System.currentTimeMillis(),
) {
    fun label(): String = when (state) {
        DownloadState.Queued -> "В очереди"
        DownloadState.Running -> progress?.let { "Загрузка $it%" } ?: "Загрузка…"
        DownloadState.Retry -> "Ожидает повторной загрузки"
        DownloadState.Failed -> "Не удалось скачать"
    }

    /**
     * A null progress is written as JSON null, so the progress key is always present.
     */
    fun json(): String =
            JSONObject().put("token", token.toString()).put("title", title)
                .put("state", state.name).put("progress", progress ?: JSONObject.NULL)
                .put("queued_at", queuedAt).toString()
}
