package ru.tellera.gestaltlectory

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.SessionCommand

internal const val SleepOption = "sleep_option"

internal const val SleepDeadline = "sleep_deadline"

/**
 * Negative, so it never collides with the positive values in sleepOptions.
 */
internal const val AfterLecture = -1

internal val sleepOptions = listOf(15, 30, 45, AfterLecture)

internal val sleepCommand = SessionCommand("ru.tellera.gestaltlectory.SLEEP", Bundle.EMPTY)

internal val nextLectureCommand = SessionCommand("ru.tellera.gestaltlectory.NEXT_LECTURE", Bundle.EMPTY)

internal fun playbackItem(
    lecture: Lecture,
    uri: Uri,
    artwork: ByteArray?,
    artworkUri: Uri? = null,
) = MediaItem.Builder()
    .setMediaId(lecture.id.toString())
    .setUri(uri)
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(lecture.displayTitle)
            .setArtist(lecture.authors.joinToString(", "))
            .setAlbumTitle("Гештальт-лекторий")
            .setArtworkUri(artworkUri)
            .setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .build(),
    )
    .build()

internal fun queuedAudioUri(id: Int): Uri = Uri.parse("lectory://queue/$id.mp3")

internal fun Uri.queuedLectureId(): Int? = if (scheme != "lectory" || host != "queue") {
    null
} else {
    lastPathSegment
        ?.removeSuffix(".mp3")
        ?.toIntOrNull()
        ?.takeIf { it > 0 }
}
