package no.obmevel.meddetsamme.backup

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase backups on the JDK's own javax.crypto: magic, a random salt and IV, then AES-256-GCM
 * under a key derived with PBKDF2-HMAC-SHA256. GCM's tag makes a wrong passphrase or a changed
 * byte fail instead of giving garbage.
 */
object JceBackupCrypto : BackupCrypto {

    override val formatId: String = "jce"

    private val MAGIC: ByteArray = "MEDDETSAMME-JCE1\n".toByteArray(Charsets.US_ASCII)
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val ITERATIONS = 210_000

    override fun matches(data: ByteArray): Boolean =
        data.size >= MAGIC.size && data.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    override fun encrypt(plaintext: ByteArray, passphrase: CharArray): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
        cipher.updateAAD(MAGIC)
        return MAGIC + salt + iv + cipher.doFinal(plaintext)
    }

    override fun decrypt(ciphertext: ByteArray, passphrase: CharArray): ByteArray {
        require(matches(ciphertext) && ciphertext.size > MAGIC.size + SALT_BYTES + IV_BYTES) {
            "Ikke en JCE-kryptert sikkerhetskopi"
        }
        var at = MAGIC.size
        val salt = ciphertext.copyOfRange(at, at + SALT_BYTES).also { at += SALT_BYTES }
        val iv = ciphertext.copyOfRange(at, at + IV_BYTES).also { at += IV_BYTES }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
        cipher.updateAAD(MAGIC)
        return try {
            cipher.doFinal(ciphertext, at, ciphertext.size - at)
        } catch (e: javax.crypto.AEADBadTagException) {
            throw IllegalArgumentException("Feil passordfrase eller skadet fil", e)
        }
    }

    private fun key(passphrase: CharArray, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase, salt, ITERATIONS, 256)
        try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(bytes, "AES")
        } finally {
            spec.clearPassword()
        }
    }
}
