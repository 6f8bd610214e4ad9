package ru.tellera.gestaltlectory

/**
 * Private to this file, so only code in AppNews.kt can construct it.
 */
private data class AppNews(
    val id: Int,
    val title: String,
    val body: String,
    val date: String,
    val link: String
)
