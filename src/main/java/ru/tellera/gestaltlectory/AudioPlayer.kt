/*
 * Wraps a Media3 MediaController connected to PlaybackService and mirrors its playback state as
 * Compose state for the UI. The controller connects asynchronously. A play request made before it
 * connects is parked in pendingLecture and replayed once the connection listener runs. From then
 * on, player listener callbacks and a once-a-second tick on the main looper keep the state fields
 * current, and the tick saves listening progress to LocalStore. The sleep timer lives in the
 * service: this class sends it by custom command and reads it back from the session extras.
 * Callers must call release() when done, which stops the tick and releases the controller future.
 */
package ru.tellera.gestaltlectory

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class AudioPlayer(context: Context, private val store: LocalStore) {
    /**
     * Stays null until the future completes and again after release(), and every command method
     * returns early while it is null.
     */
    private var controller: MediaController? = null
    /**
     * Holds only the latest request, since a newer play() before connection overwrites it.
     */
    private var pendingLecture: Lecture? = null
    private val appContext = context.applicationContext
    /**
     * Posting on the main looper keeps every Compose state write from the tick on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val offline = OfflineLibrary(appContext)
    /**
     * Building starts as soon as the object is constructed, and the init block's listener consumes
     * the result.
     */
    private var controllerFuture: ListenableFuture<MediaController> = MediaController.Builder(
        appContext,
        SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
    ).setListener(object : MediaController.Listener {
        // The service holds the sleep timer and publishes it in the session extras.
        override fun onExtrasChanged(controller: MediaController, extras: Bundle) {
            // Replaces the whole sleep state with whatever the service last published.
            sleep = SleepState.read(extras)
        }
    }).buildAsync()
    /**
     * Holds the media id parsed as a lecture id. 0 means nothing is loaded, which hasMedia relies
     * on.
     */
    var lectureId by mutableIntStateOf(0)
        private set
    var isPreparing by mutableStateOf(false)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    /**
     * Duration and position are milliseconds narrowed to Int, with 0 standing for an unknown
     * duration.
     */
    var duration by mutableIntStateOf(0)
        private set
    var position by mutableIntStateOf(0)
        private set
    var playbackSpeed by mutableFloatStateOf(1f)
        private set
    // Playback was asked for (play pressed and not paused), even while it still buffers.
    var wantsPlayback by mutableStateOf(false)
        private set
    var playbackFailed by mutableStateOf(false)
        private set
    // The lectures of the session's playlist, as its media items describe them.
    var queue by mutableStateOf(emptyList<Lecture>())
        private set
    var queueIndex by mutableIntStateOf(0)
        private set
    var sleep by mutableStateOf(SleepState())
        private set
    /**
     * Whole seconds left on the sleep timer, recomputed by the tick from sleep.deadline.
     */
    var sleepSeconds by mutableIntStateOf(0)
        private set
    /**
     * With queueIndex 2 and three queued lectures, 3 < 3 is false, so there is no next lecture.
     */
    val hasNext: Boolean get() = queueIndex + 1 < queue.size
    val hasMedia: Boolean get() = lectureId > 0

    // Polls the controller once a second and persists listening progress.
    private val tick = object : Runnable {
        override fun run() {
            controller?.let { mediaController ->
                val mediaDuration = mediaController.duration
                // Clamped at zero before narrowing to Int.
                position = mediaController.currentPosition.coerceAtLeast(0).toInt()
                // Media3 reports an unknown duration as a non-positive value, which is stored here
                // as 0.
                duration = if (mediaDuration > 0) mediaDuration.toInt() else 0
                isPlaying = mediaController.isPlaying
                // Idle with a lecture loaded and not playing also counts as preparing, which
                // covers the moment before prepare() takes effect.
                isPreparing = mediaController.playbackState == Player.STATE_BUFFERING || (mediaController.playbackState == Player.STATE_IDLE && lectureId > 0 && !mediaController.isPlaying)
                if (mediaController.mediaItemCount > 0) {
                    // A missing or non-numeric media id keeps the previous lectureId.
                    lectureId = mediaController.currentMediaItem?.mediaId?.toIntOrNull() ?: lectureId
                    // Skipping position 0 keeps a freshly loaded item from overwriting stored
                    // progress before playback advances, and an ended lecture stays finished.
                    if (lectureId > 0 && position > 0 && mediaController.playbackState != Player.STATE_ENDED) {
                        store.saveProgress(lectureId, position, duration)
                    }
                }
            }
            // Rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2. A deadline already passed
            // yields 0 or a negative value, clamped to 0. A deadline of 0 means no timer.
            sleepSeconds = if (sleep.deadline > 0) ((sleep.deadline - SystemClock.elapsedRealtime() + 999) / 1000).toInt().coerceAtLeast(0) else 0
            // Reschedules itself, so only removeCallbacks in release() ends the loop.
            handler.postDelayed(this, 1000)
        }
    }

    init {
        controllerFuture.addListener(
            {
                // The listener runs after the future completes, so get() returns without blocking.
                // The main executor keeps state writes on the main thread. A future that release()
                // cancelled installs nothing.
                if (controllerFuture.isCancelled) return@addListener
                val mediaController = controllerFuture.get()
                mediaController.addListener(
                    object : Player.Listener {
                        // Repeats the tick's derivations at once, so the UI need not wait up to a
                        // second after a state change.
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            isPreparing =
                                playbackState == Player.STATE_BUFFERING || (playbackState == Player.STATE_IDLE && lectureId > 0 && !mediaController.isPlaying)
                            duration = if (mediaController.duration > 0) mediaController.duration.toInt() else 0
                            position = mediaController.currentPosition.coerceAtLeast(0).toInt()
                            // Uses the lectureId current at the moment playback ends.
                            if (playbackState == Player.STATE_ENDED) store.markFinished(lectureId)
                        }

                        override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                            isPlaying = isPlayingNow
                        }

                        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                            wantsPlayback = playWhenReady
                        }

                        // Stays true until play, playQueue or resume clears it.
                        override fun onPlayerError(error: PlaybackException) {
                            playbackFailed = true
                        }

                        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                            readQueue(mediaController)
                        }

                        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                            // A playlist that moved on by itself has heard the previous lecture out.
                            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) store.markFinished(lectureId)
                            lectureId = mediaItem?.mediaId?.toIntOrNull() ?: 0
                            queueIndex = mediaController.currentMediaItemIndex
                        }
                    }
                )
                // The controller is published only after its listener is attached, so commands
                // issued from here on get their callbacks mirrored.
                controller = mediaController
                // Picks up what the session already holds: sleep timer, play request and playlist.
                sleep = SleepState.read(mediaController.sessionExtras)
                wantsPlayback = mediaController.playWhenReady
                readQueue(mediaController)
                pendingLecture?.let {
                    // Cleared before the replay. Since the controller is now set, play() runs for
                    // real instead of parking the lecture again.
                    pendingLecture = null
                    play(it)
                }
            },
            ContextCompat.getMainExecutor(appContext)
        )
        // Starts before connection. Until then the tick only updates sleepSeconds.
        handler.post(tick)
    }

    fun play(lecture: Lecture) {
        // A downloaded copy wins over the remote URL. With neither available the call returns
        // without changing any state.
        val file = offline.lecture(lecture.id)
        val uri = when {
            file != null -> Uri.fromFile(File(file.audioPath))
            lecture.audioUrl.isNotBlank() -> Uri.parse(lecture.audioUrl)
            else -> return
        }
        val mediaController = controller
        if (mediaController == null) {
            // Marks the lecture as loading right away, so the UI reacts before the controller
            // exists.
            pendingLecture = lecture
            isPreparing = true
            lectureId = lecture.id
            return
        }
        // Tapping the lecture that is already loaded toggles play/pause instead of restarting it.
        if (lectureId == lecture.id && mediaController.mediaItemCount > 0) {
            toggle()
            return
        }
        lectureId = lecture.id
        isPreparing = true
        // Resumes from stored progress, and the UI shows that position at once.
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
        // Replaces any playlist with this single item.
        mediaController.setMediaItem(item, position.toLong())
        // The remembered speed is applied to each newly set item.
        mediaController.setPlaybackSpeed(playbackSpeed)
        mediaController.prepare()
        mediaController.play()
        playbackFailed = false
    }

    /**
     * Plays the lectures in order. Their media items carry queuedAudioUri, which the service
     * resolves to a downloaded file or the lecture's audio; the first starts at its saved position.
     */
    fun playQueue(lectures: List<Lecture>) {
        // Unlike play(), a request made before connection is dropped rather than deferred, and an
        // empty list does nothing.
        val mediaController = controller ?: return
        val first = lectures.firstOrNull() ?: return
        lectureId = first.id
        isPreparing = true
        mediaController.setMediaItems(
            lectures.map { playbackItem(it, queuedAudioUri(it.id), null) },
            0,
            store.progress(first.id).toLong(),
        )
        mediaController.setPlaybackSpeed(playbackSpeed)
        mediaController.prepare()
        mediaController.play()
        playbackFailed = false
    }

    fun jumpTo(index: Int) {
        val mediaController = controller ?: return
        val target = queue.getOrNull(index) ?: return
        // The target lecture starts from its saved progress, and an index outside the queue is
        // ignored.
        mediaController.seekTo(index, store.progress(target.id).toLong())
        mediaController.play()
    }

    // Tries the current item again after a playback error.
    fun resume() {
        val mediaController = controller ?: return
        playbackFailed = false
        mediaController.prepare()
        mediaController.play()
    }

    /**
     * Minutes from now, AfterLecture for the end of the current lecture, or 0 to switch the timer
     * off; the service keeps the timer and stops playback when it is due.
     */
    fun setSleep(option: Int) {
        // Option 15 gives a deadline 900000 ms past now. Computing in Long keeps large minute
        // counts from overflowing Int.
        val deadline = if (option > 0) SystemClock.elapsedRealtime() + option * 60_000L else 0L
        sleep = SleepState(option, deadline)
        // Before connection the state only changes locally and nothing reaches the service.
        controller?.sendCustomCommand(sleepCommand, sleep.extras())
    }

    private fun readQueue(mediaController: MediaController) {
        // Rebuilt from the controller's media items. A blank author gives an empty author list,
        // and every other Lecture field is filled with a fixed empty value.
        queue = List(mediaController.mediaItemCount) { index ->
            val item = QueueLecture.from(mediaController.getMediaItemAt(index))
            Lecture(item.id, item.title, listOf(item.author).filter(String::isNotBlank), "", "", null, "", "", false, "", "")
        }
        queueIndex = mediaController.currentMediaItemIndex
    }

    fun toggle() {
        val mediaController = controller ?: return
        // Follows the play request, as the play/pause icon does, so a tap while buffering pauses.
        if (mediaController.playWhenReady) pause() else {
            mediaController.play()
            // Set before the controller reports it, and onIsPlayingChanged then confirms or
            // corrects it.
            isPlaying = true
        }
    }

    fun pause() {
        val mediaController = controller ?: return
        mediaController.pause()
        isPlaying = false
        // An ended lecture stays finished, as in the tick.
        if (lectureId > 0 && mediaController.playbackState != Player.STATE_ENDED) store.saveProgress(lectureId, mediaController.currentPosition.toInt(), duration)
    }

    /**
     * Updates position and stored progress immediately instead of waiting for the next tick.
     */
    fun seekTo(millis: Int) {
        controller?.seekTo(millis.coerceAtLeast(0).toLong())
        position = millis
        store.saveProgress(lectureId, position, duration)
    }

    fun seekBy(deltaMillis: Int) {
        // For position 58000, delta 30000 and duration 60000, the target is 60000. For position
        // 5000 and delta -10000, it is 0. A duration of 0 leaves no upper bound.
        val target = (position + deltaMillis).coerceAtLeast(0)
        seekTo(if (duration > 0) target.coerceAtMost(duration) else target)
    }

    fun setSpeed(speed: Float) {
        // Kept so that later play() and playQueue() calls reapply it.
        playbackSpeed = speed
        controller?.setPlaybackSpeed(speed)
    }

    fun stop() {
        controller?.let { mediaController ->
            if (lectureId > 0 && mediaController.playbackState != Player.STATE_ENDED) store.saveProgress(
                lectureId,
                mediaController.currentPosition.toInt(),
                duration
            )
            // Clearing the items empties the timeline, and onTimelineChanged then rebuilds an
            // empty queue.
            mediaController.stop()
            mediaController.clearMediaItems()
        }
        // Resets the mirrored state directly, since the tick skips its updates once the controller
        // holds no items.
        lectureId = 0
        isPlaying = false
        isPreparing = false
        position = 0
        duration = 0
    }

    fun release() {
        // Removing the tick first stops the loop before the controller is detached.
        handler.removeCallbacks(tick)
        controller?.let { mediaController ->
            if (lectureId > 0 && mediaController.playbackState != Player.STATE_ENDED) store.saveProgress(
                lectureId,
                mediaController.currentPosition.toInt(),
                duration
            )
        }
        // Also before the controller has connected: the pending future is cancelled, and its
        // controller is released once it connects.
        MediaController.releaseFuture(controllerFuture)
        // Every later command then returns early on the null controller.
        controller = null
        isPlaying = false
        isPreparing = false
    }
}
