package no.obmevel.meddetsamme

import android.app.Application
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import no.obmevel.meddetsamme.alarm.AlarmScheduler
import no.obmevel.meddetsamme.backup.BackupWorker
import no.obmevel.meddetsamme.notify.Notifications

/**
 * Application subclass that sets up notification channels, alarms and
 * backups on every process start.
 */
class MedDetSammeApp : Application(), Configuration.Provider {
    /** Long-lived scope for app-wide one-shots like alarm re-scheduling. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** WorkManager initialises itself from this on first use, before the backup work is enqueued. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before any alarm receiver posts a notification, so this runs first
        // and synchronously.
        Notifications.createChannels(this)
        // Re-register every alarm from the DB on each process start.
        appScope.launch {
            // Runs off the main thread because it reads the database; the SupervisorJob keeps one
            // failed launch from cancelling the scope.
            AlarmScheduler(this@MedDetSammeApp).armAll()
        }
        // Schedule the periodic backup worker.
        BackupWorker.schedule(this)
    }
}
