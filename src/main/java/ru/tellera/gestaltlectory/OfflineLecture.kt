package ru.tellera.gestaltlectory

data class OfflineLecture(
    val id: Int,
    val title: String,
    val authors: List<String>,
    val event: String,
    val location: String,
    val year: Int?,
    val summary: String,
    val sourceUrl: String,
    val hasArticle: Boolean,
    val originalAudioUrl: String,
    val audioPath: String,
    val articleText: String,
    val downloadedAt: Long
) {
    /**
     * Output-only copy: audioUrl and webUrl are left empty because the audio is stored locally in
     * audioPath, and hasArticle becomes true whenever saved article text is non-blank.
     */
    fun toLecture(): Lecture = Lecture(
        id = id,
        title = title,
        authors = authors,
        event = event,
        location = location,
        year = year,
        summary = summary,
        sourceUrl = sourceUrl,
        hasArticle = hasArticle || articleText.isNotBlank(),
        audioUrl = "",
        webUrl = "",
        articleText = articleText
    )
}
