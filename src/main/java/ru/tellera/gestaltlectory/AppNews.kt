package ru.tellera.gestaltlectory

/**
 * One news item as the news endpoint and the local news cache hold it.
 */
data class AppNews(
    val id: Int,
    val title: String,
    val body: String,
    val date: String,
    val link: String
)
