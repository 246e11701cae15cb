package no.obmevel.meddetsamme.backup

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import no.obmevel.meddetsamme.settings.SettingsStore

/**
 * Writes the backup blob and, when S3 is configured, runs the automatic
 * upload - in that order, so an absent cloud configuration never blocks
 * the first step.
 */
class BackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val manager = BackupManager(applicationContext)

        // Retry a failed write until the attempt limit is reached.
        try {
            // If this throws, the upload below is never attempted in this run.
            manager.writeCloudBlob()
        } catch (e: Exception) {
            // runAttemptCount starts at 0: runs 0 to 2 retry, and the fourth run fails for good.
            return if (runAttemptCount < 3) Result.retry() else Result.failure()
        }

        // No credentials configured is normal local-only operation.
        if (!SettingsStore(applicationContext).isS3Configured()) return Result.success()
        // A retry reruns all of doWork, so the blob is written again before the next upload.
        return try {
            manager.runAutoBackup()
            Result.success()
        } catch (e: Exception) {
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "auto-backup"

        fun schedule(context: Context) {
            // Daily with a network; backoff covers a device that was offline.
            val request = PeriodicWorkRequest.Builder(BackupWorker::class.java, Duration.ofDays(1))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofMinutes(10))
                .build()
            // The unique name with UPDATE means repeated calls change the existing daily job
            // instead of adding a second one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }
    }
}
