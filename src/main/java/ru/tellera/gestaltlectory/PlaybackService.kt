/*
 * Runs an ExoPlayer behind a media session, so controllers can play lectures in the background.
 * Items that controllers add pass through onAddMediaItems, which turns queued lecture entries into
 * playable items. A downloaded file from the offline library is preferred over the server's audio.
 * The sleep timer lives in `sleep`, and only applySleep replaces it: in one step it resets the
 * pause-at-end flag, the deadline callback on the main thread and the session extras. onDestroy
 * removes the callback and cancels coroutines before it releases the player and the session.
 */
package ru.tellera.gestaltlectory

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.guava.future

class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    /**
     * Resolution coroutines run on the main thread, next to the session callbacks. SupervisorJob
     * keeps one failed batch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    // The sleep timer; the controllers read it from the session extras.
    private var sleep = SleepState()
    /**
     * isExpired is checked again when the callback runs, and only then does playback pause.
     */
    private val sleepDue = Runnable { if (sleep.isExpired(SystemClock.elapsedRealtime())) stopForSleep() }

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // With pauseAtEndOfMediaItems set, the player drops playWhenReady with this reason
                // at the item's end. Resetting to a fresh SleepState makes the AfterLecture timer
                // fire once.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && sleep.option == AfterLecture) {
                    applySleep(SleepState())
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Covers playback reaching STATE_ENDED while the AfterLecture timer is set.
                if (playbackState == Player.STATE_ENDED && sleep.option == AfterLecture) applySleep(SleepState())
            }
        })
        // Tapping the session's UI opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        val openLecture = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(openLecture)
            .setCallback(SessionCallback())
            .build()
    }

    /**
     * Every controller gets the same session, or null once onDestroy has run.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /**
     * Pauses rather than stops, then resets the timer, so the extras stop showing it.
     */
    private fun stopForSleep() {
        mediaSession?.player?.pause()
        applySleep(SleepState())
    }

    // AfterLecture pauses at the end of the current item; a deadline pauses when it is due.
    private fun applySleep(state: SleepState) {
        sleep = state
        // The old deadline is removed before a new one is posted, so at most one is pending.
        handler.removeCallbacks(sleepDue)
        // If no session exists yet, only the field changes.
        val session = mediaSession ?: return
        (session.player as ExoPlayer).pauseAtEndOfMediaItems = state.option == AfterLecture
        // The delay is the deadline minus the current elapsedRealtime. For example, a deadline of
        // 90000 at time 30000 fires after 60000 ms, and a deadline already past fires at once with
        // 0.
        if (state.deadline > 0) handler.postDelayed(sleepDue, (state.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        // Publishes the new timer state to every connected controller.
        session.setSessionExtras(state.extras())
    }

    /**
     * A queued item (queuedAudioUri) plays the downloaded file when there is one, or else the
     * lecture's audio from the server; other items, and one whose lecture can't be fetched, pass
     * unchanged, so the player reports that one as failed when it comes to it.
     */
    private suspend fun resolve(item: MediaItem, artwork: ByteArray?): MediaItem {
        // Items without a queued lecture id are returned as given.
        val id = item.localConfiguration?.uri?.queuedLectureId() ?: return item
        val saved = OfflineLibrary(this).lecture(id)
        // The saved copy wins; because its audioUrl is empty, the URI comes from the local
        // audioPath.
        val (lecture, uri) = if (saved != null) {
            saved.toLecture() to Uri.fromFile(File(saved.audioPath))
        } else {
            // Any exception from the fetch is swallowed, and the item is kept unchanged.
            runCatching { ApiClient().lecture(id) }.getOrNull()?.let { it to Uri.parse(it.audioUrl) } ?: return item
        }
        return playbackItem(lecture, uri, artwork)
    }

    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Controllers may send only the commands listed here: the defaults plus the two custom
            // ones.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(sleepCommand).add(nextLectureCommand).build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands)
                .setSessionExtras(sleep.extras())
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                sleepCommand.customAction -> applySleep(SleepState.read(args))
                nextLectureCommand.customAction -> session.player.seekToNextMediaItem()
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = scope.future {
            // One cover for the whole batch: rendering it is the same work for every item.
            val artwork = playbackArtwork(this@PlaybackService)
            // Items resolve one after another, in their original order, and all share the same
            // artwork.
            mediaItems.map { resolve(it, artwork) }.toMutableList()
        }
    }

    override fun onDestroy() {
        // Cancelling the callback and the scope first keeps pending work from touching a player
        // that is already released.
        handler.removeCallbacks(sleepDue)
        scope.cancel()
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
