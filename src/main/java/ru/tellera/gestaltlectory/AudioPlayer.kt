package ru.tellera.gestaltlectory

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

private class AudioPlayer(context: Context, private val store: LocalStore) {
    private var controller: MediaController? = null
    private var pendingLecture: Lecture? = null
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The controller connects asynchronously. Until it does, controller stays null and play()
     * parks the lecture in pendingLecture.
     */
    private var controllerFuture: ListenableFuture<MediaController> = MediaController.Builder(
        appContext,
        SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
    ).buildAsync()
    var lectureId by mutableIntStateOf(0)
        private set
    var isPreparing by mutableStateOf(false)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var duration by mutableIntStateOf(0)
        private set
    var position by mutableIntStateOf(0)
        private set
    var playbackSpeed by mutableFloatStateOf(1f)
        private set

    // Polls the controller once a second and persists listening progress.
    private val tick = object : Runnable {
        // Reposts itself every second whether or not a controller exists. Only release() removes
        // it.
        override fun run() {
            controller?.let { mediaController ->
                val mediaDuration = mediaController.duration
                position = mediaController.currentPosition.coerceAtLeast(0).toInt()
                duration = if (mediaDuration > 0) mediaDuration.toInt() else 0
                isPlaying = mediaController.isPlaying
                // Idle with a lecture set and not playing also counts as preparing. This covers
                // the gap before prepare() takes effect.
                isPreparing = mediaController.playbackState == Player.STATE_BUFFERING || (mediaController.playbackState == Player.STATE_IDLE && lectureId > 0 && !mediaController.isPlaying)
                if (mediaController.mediaItemCount > 0) {
                    // A missing or non-numeric mediaId keeps the previous lectureId.
                    lectureId = mediaController.currentMediaItem?.mediaId?.toIntOrNull() ?: lectureId
                    // Skipping position 0 keeps a freshly loaded item from overwriting stored
                    // progress before playback advances.
                    if (lectureId > 0 && position > 0) store.saveProgress(lectureId, position, duration)
                }
            }
            handler.postDelayed(this, 1000)
        }
    }

    init {
        controllerFuture.addListener(
            {
                // The listener runs after the future completes, so get() returns without blocking.
                // The main executor keeps state writes on the main thread.
                val mediaController = controllerFuture.get()
                mediaController.addListener(
                    object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            isPreparing =
                                playbackState == Player.STATE_BUFFERING || (playbackState == Player.STATE_IDLE && lectureId > 0 && !mediaController.isPlaying)
                            duration = if (mediaController.duration > 0) mediaController.duration.toInt() else 0
                            position = mediaController.currentPosition.coerceAtLeast(0).toInt()
                        }

                        override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                            isPlaying = isPlayingNow
                        }

                        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                            // A transition to no item resets lectureId to 0.
                            lectureId = mediaItem?.mediaId?.toIntOrNull() ?: 0
                        }
                    }
                )
                controller = mediaController
                // Cleared before play() so a later call is not replayed. Only the last lecture
                // requested before connection is kept.
                pendingLecture?.let {
                    pendingLecture = null
                    play(it)
                }
            },
            ContextCompat.getMainExecutor(appContext)
        )
        handler.post(tick)
    }

    fun play(lecture: Lecture) {
        val file = store.offlineLecture(lecture.id)
        // A downloaded file wins over the stream URL. With neither, play() returns and changes no
        // state.
        val uri = when {
            file != null -> Uri.fromFile(File(file.audioPath))
            lecture.audioUrl.isNotBlank() -> Uri.parse(lecture.audioUrl)
            else -> return
        }
        val mediaController = controller
        if (mediaController == null) {
            pendingLecture = lecture
            isPreparing = true
            lectureId = lecture.id
            return
        }
        // Playing the already loaded lecture toggles it instead of reloading from stored progress.
        if (lectureId == lecture.id && mediaController.mediaItemCount > 0) {
            toggle()
            return
        }
        lectureId = lecture.id
        isPreparing = true
        position = store.progress(lecture.id)
        val item = MediaItem.Builder()
            .setMediaId(lecture.id.toString())
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(lecture.displayTitle)
                    .setArtist(lecture.authors.joinToString(", "))
                    .setAlbumTitle("Гештальт-лекторий")
                    .build()
            ).build()
        mediaController.setMediaItem(item, position.toLong())
        // Re-applied per item, because setSpeed() before a controller exists only records the
        // value.
        mediaController.setPlaybackSpeed(playbackSpeed)
        mediaController.prepare()
        mediaController.play()
    }

    fun toggle() {
        val mediaController = controller ?: return
        if (mediaController.isPlaying) pause() else {
            mediaController.play()
            isPlaying = true
        }
    }

    fun pause() {
        val mediaController = controller ?: return
        mediaController.pause()
        isPlaying = false
        if (lectureId > 0) store.saveProgress(lectureId, mediaController.currentPosition.toInt(), duration)
    }

    fun seekTo(millis: Int) {
        controller?.seekTo(millis.coerceAtLeast(0).toLong())
        position = millis
        store.saveProgress(lectureId, position, duration)
    }

    fun seekBy(deltaMillis: Int) {
        val target = (position + deltaMillis).coerceAtLeast(0)
        // For example, position 55000, delta +30000 and duration 60000 seek to 60000. Position
        // 5000 and delta -10000 seek to 0.
        seekTo(if (duration > 0) target.coerceAtMost(duration) else target)
    }

    fun setSpeed(speed: Float) {
        playbackSpeed = speed
        controller?.setPlaybackSpeed(speed)
    }

    /**
     * Progress is read before stop() and clearMediaItems(), which discard the current position.
     */
    fun stop() {
        controller?.let { mediaController ->
            if (lectureId > 0) store.saveProgress(
                lectureId,
                mediaController.currentPosition.toInt(),
                duration
            )
            mediaController.stop()
            mediaController.clearMediaItems()
        }
        lectureId = 0
        isPlaying = false
        isPreparing = false
        position = 0
        duration = 0
    }

    fun release() {
        // Removed first so the tick cannot repost after the controller is released.
        handler.removeCallbacks(tick)
        controller?.let { mediaController ->
            if (lectureId > 0) store.saveProgress(
                lectureId,
                mediaController.currentPosition.toInt(),
                duration
            )
            MediaController.releaseFuture(controllerFuture)
        }
        controller = null
        isPlaying = false
        isPreparing = false
    }
}
