package no.obmevel.meddetsamme.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.obmevel.meddetsamme.alarm.AlarmScheduler
import no.obmevel.meddetsamme.backup.BackupManager

// Restaurer data fra blob (tom passphrase sendes som null). Etter vellykket
// restore armeres alle alarmer på nytt.
internal suspend fun importBackup(context: Context, data: ByteArray, passphrase: CharArray) {
    try {
        val n = BackupManager(context).import(
            data = data,
            passphrase = passphrase.takeIf { it.isNotEmpty() }
        )
        // Alarms are re-armed only after import returns; if import throws, armAll is skipped and
        // only the failure toast appears.
        AlarmScheduler(context).armAll()
        withContext(Dispatchers.Main) {
            toast(context, "Gjenopprettet $n medisiner")
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            toast(context, "Gjenoppretting feilet: ${e.message}")
        }
    }
}
