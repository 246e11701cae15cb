package no.obmevel.meddetsamme.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, kept in SharedPreferences. These stay on the device: Android backup carries
 * only the encrypted blob, so the passphrase and the S3 keys never leave it.
 */
class SettingsStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Nag every 10 minutes until a dose is handled. */
    var repeatReminders: Boolean
        get() = prefs.getBoolean(KEY_REPEAT, true)
        set(value) = prefs.edit().putBoolean(KEY_REPEAT, value).apply()

    /** Time of the daily supply check, in minutes after midnight (0..1439). */
    var supplyCheckMinuteOfDay: Int
        get() = prefs.getInt(KEY_SUPPLY_MINUTE, DEFAULT_SUPPLY_MINUTE)
        set(value) = prefs.edit().putInt(KEY_SUPPLY_MINUTE, value).apply()

    var festUrl: String?
        get() = prefs.getString(KEY_FEST_URL, null)
        set(value) = putString(KEY_FEST_URL, value)

    var autoBackupPassphrase: String?
        get() = prefs.getString(KEY_PASSPHRASE, null)
        set(value) = putString(KEY_PASSPHRASE, value)

    var s3Endpoint: String?
        get() = prefs.getString(KEY_S3_ENDPOINT, null)
        set(value) = putString(KEY_S3_ENDPOINT, value)

    var s3Region: String?
        get() = prefs.getString(KEY_S3_REGION, null)
        set(value) = putString(KEY_S3_REGION, value)

    var s3Bucket: String?
        get() = prefs.getString(KEY_S3_BUCKET, null)
        set(value) = putString(KEY_S3_BUCKET, value)

    var s3AccessKey: String?
        get() = prefs.getString(KEY_S3_ACCESS, null)
        set(value) = putString(KEY_S3_ACCESS, value)

    var s3SecretKey: String?
        get() = prefs.getString(KEY_S3_SECRET, null)
        set(value) = putString(KEY_S3_SECRET, value)

    /** Endpoint, bucket and both keys are set. */
    fun isS3Configured(): Boolean =
        listOf(s3Endpoint, s3Bucket, s3AccessKey, s3SecretKey).none { it.isNullOrBlank() }

    /** A passphrase (the encrypted Android-backup blob) or a bucket is set up. */
    fun isAnyBackupConfigured(): Boolean = !autoBackupPassphrase.isNullOrEmpty() || isS3Configured()

    /** The bucket client, or null until S3 is configured. */
    fun s3Client(): S3Client? {
        if (!isS3Configured()) return null
        return S3Client(s3Endpoint!!, s3Region, s3Bucket!!, s3AccessKey!!, s3SecretKey!!)
    }

    private fun putString(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    private companion object {
        const val KEY_REPEAT = "repeat_reminders"
        const val KEY_SUPPLY_MINUTE = "supply_check_minute"
        const val KEY_FEST_URL = "fest_url"
        const val KEY_PASSPHRASE = "auto_backup_passphrase"
        const val KEY_S3_ENDPOINT = "s3_endpoint"
        const val KEY_S3_REGION = "s3_region"
        const val KEY_S3_BUCKET = "s3_bucket"
        const val KEY_S3_ACCESS = "s3_access_key"
        const val KEY_S3_SECRET = "s3_secret_key"
        const val DEFAULT_SUPPLY_MINUTE = 9 * 60
    }
}
