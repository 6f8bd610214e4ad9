package ru.tellera.gestaltlectory

/** Состояние проверки и загрузки обновления. */
data class UpdateState(
    val release: AppRelease? = null,
    val checking: Boolean = false,
    val busy: Boolean = false,
    val progress: Int? = null,
    val ready: Boolean = false,
    val message: String = "",
    val checked: Boolean = false,
)
