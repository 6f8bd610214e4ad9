/*
 * Runs one queued download of OfflineDownloads: fetches the lecture with its text, moves the audio
 * into the partial file through AudioTransfer (resuming where a validator allows), reports the
 * percentage into the job, and hands the finished lecture to OfflineDownloads.finish, which saves
 * it in OfflineLibrary. Temporary HTTP errors and lost connections are retried by WorkManager; a
 * cancelled or replaced job ends quietly.
 */
package ru.tellera.gestaltlectory

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.URL

class OfflineDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val downloads = OfflineDownloads(applicationContext)
        val id = inputData.getInt("lecture", 0)
        // Only the job that scheduled this work may write; a replaced or cancelled one is over.
        val job = downloads.get(id)?.takeIf { it.token == this.id } ?: return Result.success()
        downloads.update(job, DownloadState.Running)
        return try {
            val lecture = ApiClient().lecture(id)
            downloads.library.ensureDirectory()
            AudioTransfer().download(
                URL(lecture.audioUrl),
                downloads.library.partial(id),
                downloads.library.validator(id),
                active = { downloads.owns(job) && !isStopped },
            ) { progress -> downloads.update(job, DownloadState.Running, progress) }
            downloads.finish(job, lecture)
            Result.success()
        } catch (cancelled: DownloadCancelled) {
            Result.success()
        } catch (error: DownloadHttpError) {
            if (error.temporary) retry(downloads, job) else fail(downloads, job)
        } catch (error: IOException) {
            retry(downloads, job)
        } catch (error: Exception) {
            fail(downloads, job)
        }
    }

    private fun retry(downloads: OfflineDownloads, job: DownloadJob): Result {
        downloads.update(job, DownloadState.Retry, downloads.get(job.id)?.progress)
        return Result.retry()
    }

    private fun fail(downloads: OfflineDownloads, job: DownloadJob): Result {
        downloads.update(job, DownloadState.Failed)
        downloads.discardPartial(job.id)
        return Result.failure()
    }
}
