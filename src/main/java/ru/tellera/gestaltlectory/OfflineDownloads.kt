/*
 * Keeps a queue of lecture downloads as JSON entries in shared preferences keyed by lecture id,
 * and runs each one through WorkManager as part of a single named unique chain. enqueue stores a
 * Queued job with a fresh token and then schedules it, while restoreQueue brings the stored jobs
 * back in line with WorkManager's records. Calls from the worker side (update, finish and remove)
 * only take effect while the stored token still matches the job's token, so replaced or cancelled
 * jobs are ignored. Entry reads and writes happen under lock, and scheduling happens under the
 * scheduling mutex.
 */
package ru.tellera.gestaltlectory

import android.content.Context
import android.content.SharedPreferences
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

class OfflineDownloads(private val context: Context) {
    private val prefs = context.getSharedPreferences("lectory_downloads", Context.MODE_PRIVATE)
    private val manager
        get() = WorkManager.getInstance(context)
    internal val library = OfflineLibrary(context)

    /**
     * Emits the sorted list once when collection starts and again after every preference change,
     * and unregisters the listener when the collector stops.
     */
    val jobs: Flow<List<DownloadJob>> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(list()) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        trySend(list())
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    suspend fun enqueue(id: Int, title: String) = withContext(Dispatchers.IO) {
        require(id > 0)
        scheduling.withLock {
            val job = synchronized(lock) {
                // A saved lecture, or a stored job in any state except Failed, blocks a new entry;
                // a Failed job is overwritten with a new token.
                val queued = library.lecture(id) != null || get(id)?.state?.let {
                    it != DownloadState.Failed
                } == true
                if (queued) null else DownloadJob(
                    id,
                    UUID.randomUUID(),
                    title.take(250),
                    DownloadState.Queued
                ).also(::persist)
            } ?: return@withContext
            // On a scheduling error the new job is marked Failed and the error is rethrown, while
            // cancellation passes through without touching the job.
            try {
                schedule(job)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                update(job, DownloadState.Failed)
                throw cause
            }
        }
    }

    suspend fun restoreQueue() = withContext(Dispatchers.IO) {
        scheduling.withLock {
            // Failed jobs are skipped, so they stay Failed until enqueue replaces them.
            list().filter { it.state != DownloadState.Failed }.forEach { job ->
                try {
                    val info = manager.getWorkInfoById(job.token).get()
                    when {
                        // WorkManager has no record of this token, so the job is scheduled again
                        // under the same id.
                        info == null -> schedule(job)
                        info.state.isFinished && library.lecture(job.id) != null -> remove(job)
                        info.state.isFinished -> update(job, DownloadState.Failed)
                        // A job stored as Running whose work is not running becomes Retry and
                        // keeps its progress.
                        info.state != WorkInfo.State.RUNNING && job.state == DownloadState.Running ->
                            update(job, DownloadState.Retry, job.progress)
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    update(job, DownloadState.Failed)
                }
            }
        }
    }

    private fun schedule(job: DownloadJob) {
        val request = OneTimeWorkRequestBuilder<OfflineDownloadWorker>()
            .setId(job.token)
            .setInputData(Data.Builder().put("lecture", job.id).build())
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE adds the request to the end of the unique chain, so downloads run one
        // after another; result.get() blocks until the enqueue completes.
        manager.enqueueUniqueWork(
            "lectory-offline-queue",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        ).result.get()
    }

    /**
     * After enqueue replaces a Failed job, the old worker's copy carries the old token, so this
     * returns false.
     */
    fun owns(job: DownloadJob) = get(job.id)?.token == job.token

    fun update(job: DownloadJob, state: DownloadState, progress: Int? = null) {
        synchronized(lock) {
            // progress defaults to null, so a state change made without a progress value clears
            // any stored progress.
            if (owns(job)) persist(job.copy(state = state, progress = progress))
        }
    }

    @Throws(IOException::class, JSONException::class, DownloadCancelled::class)
    fun finish(job: DownloadJob, lecture: Lecture) {
        synchronized(lock) {
            // The save and the removal happen under lock, so cancel cannot remove the entry in
            // between them.
            if (!owns(job)) throw DownloadCancelled()
            library.save(lecture)
            remove(job)
        }
    }

    fun remove(job: DownloadJob) {
        synchronized(lock) {
            if (owns(job)) check(prefs.edit().remove(job.id.toString()).commit())
        }
    }

    fun cancel(id: Int) = synchronized(lock) {
        get(id)?.also { remove(it); discardPartial(id) }
        Unit
    }

    fun discardPartial(id: Int) {
        library.partial(id).delete()
        library.validator(id).delete()
    }

    fun get(id: Int) = runCatching {
        // A missing field, a bad UUID, an unknown state or malformed JSON all give null; a
        // progress of -1 or 100 becomes null, and queued_at defaults to 0.
        val text = prefs.getString(id.toString(), null) ?: return@runCatching null
        val json = JSONObject(text)
        DownloadJob(
            id,
            UUID.fromString(json.getString("token")),
            json.getString("title"),
            DownloadState.valueOf(json.getString("state")),
            json.optInt("progress", -1).takeIf { it in 0..99 },
            json.optLong("queued_at")
        )
    }.getOrElse { null }

    /**
     * Non-numeric keys and unreadable entries are skipped.
     */
    private fun list() = prefs.all.keys.mapNotNull(String::toIntOrNull).mapNotNull(::get)
        .sortedBy(DownloadJob::queuedAt)

    private fun persist(job: DownloadJob) {
        // The write is skipped when the stored job already equals this one, and a failed commit
        // makes check throw.
        check(get(job.id) == job || prefs.edit().putString(job.id.toString(), job.json()).commit())
    }

    companion object {
        // Serializes queue scheduling across suspending callers.
        private val scheduling = Mutex()
        // Guards reads and writes of the stored job entries.
        private val lock = Any()
    }
}
