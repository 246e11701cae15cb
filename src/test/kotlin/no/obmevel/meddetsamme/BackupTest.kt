/*
 * Exercises the backup paths of BackupManager against a Robolectric database. Data is exported,
 * wiped and then imported again as plain JSON, as an age file and as a JCE file, and a version 1
 * file is converted. Failed imports must leave the rows untouched. The local cloud blob follows
 * the auto-backup passphrase setting. The upload goes to an S3Proxy server in the same process,
 * and the WorkManager worker decides whether to retry or fail.
 */
package no.obmevel.meddetsamme

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.net.URI
import kotlinx.coroutines.runBlocking
import no.obmevel.meddetsamme.backup.AgeBackupCrypto
import no.obmevel.meddetsamme.backup.BackupManager
import no.obmevel.meddetsamme.backup.BackupWorker
import no.obmevel.meddetsamme.backup.JceBackupCrypto
import no.obmevel.meddetsamme.data.MedDatabase
import no.obmevel.meddetsamme.settings.SettingsStore
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val reset = DbReset()

    /**
     * The DAO calls suspend, so the helper blocks on them and returns the medication names.
     */
    private fun names(db: MedDatabase) = runBlocking { db.medicationDao().getAllWithItems().map { it.item.name } }

    /**
     * Replaces every table with empty lists, so each import starts from an empty database.
     */
    private fun wipe(db: MedDatabase) = runBlocking { db.restoreAll(emptyList(), emptyList(), emptyList(), emptyList()) }

    @Test
    fun exportThenImportRestoresPlainAgeAndJce() = runBlocking {
        val db = freshDb()
        seedMed(db, name = "Paracet")
        val backup = BackupManager(ctx())
        val plain = backup.exportJson().toByteArray()
        val age = backup.exportEncrypted("hemmelig".toCharArray())
        assertTrue(AgeBackupCrypto.matches(age))
        val jce = JceBackupCrypto.encrypt(plain, "hemmelig".toCharArray())
        // Each format goes through the same wipe-and-import cycle. The plain JSON file takes no
        // passphrase, and the two encrypted files take the passphrase they were made with.
        for ((file, pass) in listOf(plain to null, age to "hemmelig", jce to "hemmelig")) {
            wipe(db)
            // For the one seeded medication, import is expected to return 1.
            assertEquals(1, backup.import(file, pass?.toCharArray()))
            assertEquals(listOf("Paracet"), names(db))
            // The dose time that seedMed created has to come back together with the medication.
            assertEquals(1, db.backupDao().allDoseTimes().size)
        }
    }

    @Test
    fun version1FileConverts() = runBlocking {
        val db = freshDb()
        // Version 1 kept stock on the medication as inventoryUnits. After import it must land in
        // the item's stockUnits, and medication id 3 must be kept.
        val v1 = """{"version":1,"exportedAtMillis":0,"medications":[{"id":3,"name":"Ibux","strength":"400 mg",
            "unit":"tablett","form":"TABLET","inventoryUnits":12.0,"withFood":true}],
            "doseTimes":[{"id":4,"medId":3,"minuteOfDay":480,"amount":1.0,"daysOfWeekMask":127,"intervalDays":0}],
            "doseLogs":[]}"""
        assertEquals(1, BackupManager(ctx()).import(v1.toByteArray(), null))
        val mw = db.medicationDao().getById(3)!!
        assertEquals(3L, mw.item.id)
        assertEquals(12.0, mw.item.stockUnits, 0.0)
    }

    @Test
    fun failedImportsKeepTheData() = runBlocking {
        val db = freshDb()
        seedMed(db, name = "Paracet")
        val backup = BackupManager(ctx())
        val age = backup.exportEncrypted("riktig".toCharArray())
        // With a wrong passphrase, the message must mention the passphrase, in any letter case.
        val wrong = assertThrows(IllegalArgumentException::class.java) { runBlocking { backup.import(age, "feil".toCharArray()) } }
        assertTrue(wrong.message!!.contains("passordfrase", ignoreCase = true))
        // An encrypted file with a null passphrase is refused with a fixed message.
        val missing = assertThrows(IllegalArgumentException::class.java) { runBlocking { backup.import(age, null) } }
        assertEquals("Denne filen er kryptert — passordfrase kreves", missing.message)
        val unknown = """{"version":3,"exportedAtMillis":0,"medications":[],"doseTimes":[],"doseLogs":[]}"""
        val bad = assertThrows(IllegalArgumentException::class.java) { runBlocking { backup.import(unknown.toByteArray(), null) } }
        assertEquals("Ukjent backupversjon 3", bad.message)
        // After three rejected imports, the seeded medication is still there.
        assertEquals(listOf("Paracet"), names(db))
    }

    @Test
    fun passphraseWritesTheCloudBlobAndClearingDeletesIt() = runBlocking {
        val db = freshDb()
        seedMed(db)
        val settings = SettingsStore(ctx())
        settings.autoBackupPassphrase = "frase"
        // With a passphrase set, writeCloudBlob writes an age-encrypted export that the same
        // passphrase can open.
        BackupManager(ctx()).writeCloudBlob()
        val blob = BackupManager.cloudBlobFile(ctx())
        assertTrue(AgeBackupCrypto.decrypt(blob.readBytes(), "frase".toCharArray()).decodeToString().contains("Paracet"))
        settings.autoBackupPassphrase = null
        // Clearing the passphrase and writing again removes the blob file.
        BackupManager(ctx()).writeCloudBlob()
        assertFalse(blob.exists())
    }

    @Test
    fun uploadsToTheBucketAndRestoresTheLatest() = runBlocking {
        // An in-memory jclouds blob store holds the "meds" container that S3Proxy serves.
        val blobs = ContextBuilder.newBuilder("transient").credentials("x", "y").build(BlobStoreContext::class.java)
        blobs.blobStore.createContainerInLocation(null, "meds")
        // Port 0 lets the system pick a free port. waitFor then blocks until the proxy reports the
        // port it bound.
        val proxy = S3Proxy.builder().blobStore(blobs.blobStore).endpoint(URI.create("http://127.0.0.1:0"))
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret").build()
        proxy.start()
        try {
            waitFor("s3proxy") { proxy.port > 0 }
            val db = freshDb()
            seedMed(db, name = "Paracet")
            SettingsStore(ctx()).apply {
                // The client is pointed at the proxy with the same access key and secret the proxy
                // checks. An age passphrase is set so the upload is encrypted.
                s3Endpoint = "http://127.0.0.1:${proxy.port}"; s3Region = "garage"; s3Bucket = "meds"
                s3AccessKey = "access"; s3SecretKey = "secret"; autoBackupPassphrase = "frase"
            }
            val backup = BackupManager(ctx())
            val key = backup.runAutoBackup()
            // Object keys are namespaced under meddetsamme/backup- and end in .json.age.
            assertTrue(key.startsWith("meddetsamme/backup-") && key.endsWith(".json.age"))
            wipe(db)
            // fetchLatestBackup returns the key and the bytes of the newest object. It must find
            // the key that was just uploaded.
            val (found, bytes) = backup.fetchLatestBackup()!!
            assertEquals(key, found)
            backup.import(bytes, "frase".toCharArray())
            assertEquals(listOf("Paracet"), names(db))
        } finally {
            proxy.stop()
        }
    }

    @Test
    fun workerRetriesThenFailsWhenTheUploadKeepsFailing() {
        freshDb()
        SettingsStore(ctx()).apply {
            s3Endpoint = "http://127.0.0.1:9"; s3Bucket = "meds"; s3AccessKey = "a"; s3SecretKey = "b"
        }
        val first = TestListenableWorkerBuilder<BackupWorker>(ctx()).setRunAttemptCount(0).build()
        // On a first attempt, the failure is reported as retry.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { first.doWork() })
        val last = TestListenableWorkerBuilder<BackupWorker>(ctx()).setRunAttemptCount(3).build()
        // At a run attempt count of 3, the worker gives up and reports failure.
        assertEquals(ListenableWorker.Result.failure(), runBlocking { last.doWork() })
    }
}
