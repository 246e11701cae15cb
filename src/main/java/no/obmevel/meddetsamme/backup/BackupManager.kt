package no.obmevel.meddetsamme.backup

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.settings.SettingsStore
import android.app.backup.BackupManager as AndroidBackupManager

/**
 * Samler backup/restore-flyt mot databasen.
 */
class BackupManager(private val context: Context) {

    private val db get() = MedDatabase.get(context)

    /** Eksporter hele databasen som plaintekst JSON-string. */
    suspend fun exportJson(): String {
        val d = db.backupDao()
        return BackupSerializer.export(
            d.allInventoryItems(),
            d.allMedications(),
            d.allDoseTimes(),
            d.allDoseLogs(),
        )
    }

    /** Eksporter kryptert (med første tilgjengelige metode) for lagring til fil eller opplasting. */
    suspend fun exportEncrypted(passphrase: CharArray): ByteArray =
        BackupCrypto.all().first().encrypt(exportJson().toByteArray(Charsets.UTF_8), passphrase)

    /**
     * Importer og gjenopprett databasen. Autodetekterer krypteringsmetode fra
     * filinnholdet. Kryptert fil krever passphrase. Returnerer antall legemidler
     * som ble importert.
     */
    suspend fun import(data: ByteArray, passphrase: CharArray?): Int {
        // Null means no known encryption format, so the bytes are read as plaintext JSON.
        val crypto = BackupCrypto.detect(data)
        val json = if (crypto != null) {
            // Fails before decrypting when the file is encrypted and no passphrase was given.
            require(passphrase != null) { "Denne filen er kryptert — passordfrase kreves" }
            String(crypto.decrypt(data, passphrase), Charsets.UTF_8)
        } else {
            String(data, Charsets.UTF_8)
        }
        val file = BackupSerializer.parse(json)
        BackupSerializer.restore(db, file)
        // Counts medications in the file, not inventory items.
        return file.medications.size
    }

    // ---- Google Drive (kryptert blob) ---------------------------------------
    // Blob-en ligger i filesDir og plukkes opp av Android Backup; den er
    // kryptert med den lagrede passordfrasen for auto-backup.

    /**
     * Skriv Drive-blob-en hvis passordfrase er satt, ellers slett den.
     */
    suspend fun writeCloudBlob() {
        val passphrase = SettingsStore(context).autoBackupPassphrase
        val blobFile = cloudBlobFile(context)
        // An empty passphrase counts as unset. The old blob is removed so a stale copy is not
        // backed up.
        if (passphrase.isNullOrEmpty()) {
            if (blobFile.exists()) {
                blobFile.delete()
                AndroidBackupManager(context).dataChanged() // meld fra om at slettingen skal registreres
            }
            return
        }
        val crypto = BackupCrypto.all().first()
        val encrypted = crypto.encrypt(exportJson().toByteArray(Charsets.UTF_8), passphrase.toCharArray())
        blobFile.parentFile?.mkdirs()
        blobFile.writeBytes(encrypted)
        // Lets Android Backup know the file changed and should be picked up.
        AndroidBackupManager(context).dataChanged()
    }

    /**
     * Finnes det en Drive-gjenopprettbar blob, og databasen er tom?
     * Returnerer filen i så fall, ellers null.
     */
    suspend fun pendingCloudRestore(): File? {
        val blobFile = cloudBlobFile(context)
        if (!blobFile.exists()) return null
        val d = db.backupDao()
        // Offer a restore only when both tables are empty, so a restore never lands on top of
        // existing data.
        return if (d.allInventoryItems().isEmpty() && d.allMedications().isEmpty()) blobFile else null
    }

    // ---- S3-basert auto-backup ----------------------------------------------

    /**
     * Skriv én tidsstemplet sikkerhetskopi til S3, kryptert hvis passordfrase
     * er satt. Krever at backup er ferdig konfigurert; ellers en tydelig feil.
     * @return nøkkelen som ble skrevet.
     */
    suspend fun runAutoBackup(): String {
        val settings = SettingsStore(context)
        val client = settings.s3Client() ?: error("Backup er ikke konfigurert")
        val json = exportJson().toByteArray(Charsets.UTF_8)

        // Krypter med lagret passordfrase hvis den finnes, ellers lastes
        // plaintekst-JSON opp.
        val passphrase = settings.autoBackupPassphrase
        val payload: ByteArray
        val ext: String
        if (!passphrase.isNullOrEmpty()) {
            // Import picks the method with detect, so the order of all() only decides how new
            // backups are written.
            val crypto = BackupCrypto.all().first()
            payload = crypto.encrypt(json, passphrase.toCharArray())
            ext = "json.${crypto.formatId}"
        } else {
            payload = json
            ext = "json"
        }

        // Fixed-width UTC stamp, so keys sort by time as plain strings. The resolution is one
        // second; a second run within the same second writes the same key.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC)
            .format(Instant.now())
        // This prefix must match the filter in fetchLatestBackup.
        val key = "meddetsamme/backup-$stamp.$ext"
        client.put(key, payload)
        return key
    }

    /** Hvor sikkerhetskopien havnet. */
    data class BackupOutcome(
        /** True dersom gjenopprettbar blob ble skrevet (passordfrase er satt). */
        val cloudBlobWritten: Boolean,
        /** S3-nøkkelen, eller null hvis S3 ikke er konfigurert. */
        val s3Key: String?,
    )

    /**
     * Sikkerhetskopier til ALLE konfigurerte destinasjoner i én tapp:
     * Drive-blob (kryptert JSON når passordfrase er satt) + S3-backup
     * (hvis S3 er satt). Kaster ved feil.
     */
    suspend fun runConfiguredBackups(): BackupOutcome {
        val settings = SettingsStore(context)
        // Blob-en skrives bare når passordfrase er satt.
        val hadPassphrase = !settings.autoBackupPassphrase.isNullOrEmpty()
        /**
         * Throws before anything is written when no destination is set.
         */
        require(settings.isAnyBackupConfigured()) { "Ingen sikkerhetskopi er satt opp" }
        writeCloudBlob()
        /**
         * If writing the blob throws, S3 is not attempted.
         */
        val key = if (settings.isS3Configured()) runAutoBackup() else null
        return BackupOutcome(hadPassphrase, key)
    }

    /**
     * Hent nyeste lagrede backup og returner (nøkkel, rå blob).
     * Returnerer null dersom ingen backup-objekter finnes enda.
     */
    suspend fun fetchLatestBackup(): Pair<String, ByteArray>? {
        val client = SettingsStore(context).s3Client() ?: error("Backup er ikke konfigurert")
        val latest = client.listAllKeys()
            .filter { it.startsWith("meddetsamme/backup-") }
            .maxOrNull() ?: return null
        return latest to client.get(latest)
    }

    companion object {
        /** Hvor Drive-blob-en ligger. */
        fun cloudBlobFile(context: Context): File =
            File(context.filesDir, "gbackup/latest.json.age")
    }
}
