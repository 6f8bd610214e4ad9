/*
 * Lets media playback move at the pace of Robolectric's clock. The play head advances by elapsed
 * uptime times the sample rate, capped at the frames written so far. Writes are cut to the free
 * space left in the buffer, so a writer cannot push a whole file at once. For example, at 44 100
 * Hz, 20 ms of idling plays 882 frames.
 */
package ru.tellera.gestaltlectory

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * An AudioTrack that plays its frames as Robolectric's clock goes on and takes no more than its
 * buffer holds (the stock shadow counts every written frame as played at once).
 */
@Implements(AudioTrack::class)
class ClockAudioTrack : ShadowAudioTrack() {
    /**
     * Supplies the play state, sample rate and channel count of the real track.
     */
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var head = 0L
    private var at = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // The head moves only while playing, and `at` is reset on every read, so a paused stretch
        // is never counted later.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) head = minOf(written, head + (now - at) * track.sampleRate / 1000)
        at = now
        return head.toInt()
    }

    @Implementation
    override fun play() {
        super.play()
        // Time before play is not counted as played.
        at = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun flush() {
        super.flush()
        // Flushed frames are dropped, so the head and the written count start over together.
        written = 0
        head = 0
    }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        // Bytes per frame, taking 2 bytes per sample.
        val frame = track.channelCount * 2
        // Free space is the buffer size minus the frames written but not yet played, converted to
        // bytes; the call to `getPlaybackHeadPosition` brings the head up to date first.
        val free = (native_get_buffer_size_frames() - (written - getPlaybackHeadPosition())) * frame
        return super.native_write_native_bytes(buffer, position, minOf(size.toLong(), free).toInt(), format, blocking)
            .also { written += it / frame }
    }
}
