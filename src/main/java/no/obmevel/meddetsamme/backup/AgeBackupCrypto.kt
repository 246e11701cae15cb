/*
 * Encrypts and decrypts backup bytes in memory with the kage age library, using an scrypt
 * passphrase recipient. matches tests only a leading binary or armored magic so that
 * BackupCrypto.detect can choose this format. encrypt and decrypt each turn the passphrase into
 * UTF-8 bytes and stream between byte-array buffers.
 */
package no.obmevel.meddetsamme.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kage.Age
import kage.crypto.scrypt.ScryptIdentity
import kage.crypto.scrypt.ScryptRecipient

/**
 * age passphrase-encrypted backups.
 *
 * Export writes the binary age format (magic `age-encryption.org/v1`) with a
 * scrypt recipient. Detection also accepts ASCII armor (`-----BEGIN AGE
 * ENCRYPTED FILE-----`).
 */
object AgeBackupCrypto : BackupCrypto {

    override val formatId: String = "age"

    private val BINARY_MAGIC: ByteArray =
        "age-encryption.org/v1".toByteArray(Charsets.US_ASCII)
    private val ARMOR_MAGIC: ByteArray =
        "-----BEGIN AGE ENCRYPTED FILE-----".toByteArray(Charsets.US_ASCII)

    /**
     * scrypt work factor (log2 of the cost) used when encrypting.
     */
    private const val WORK_FACTOR: Int = 15

    override fun matches(data: ByteArray): Boolean =
        startsWith(data, BINARY_MAGIC) || startsWith(data, ARMOR_MAGIC)

    override fun encrypt(plaintext: ByteArray, passphrase: CharArray): ByteArray {
        val output = ByteArrayOutputStream()
        // The output is built in memory, and WORK_FACTOR 15 sets the scrypt cost to 2^15 when the
        // passphrase is turned into a key.
        Age.encryptStream(
            listOf(ScryptRecipient(passphrase.toUtf8Bytes(), WORK_FACTOR)),
            ByteArrayInputStream(plaintext),
            output,
        )
        return output.toByteArray()
    }

    override fun decrypt(ciphertext: ByteArray, passphrase: CharArray): ByteArray {
        val output = ByteArrayOutputStream()
        Age.decryptStream(
            listOf(ScryptIdentity(passphrase.toUtf8Bytes())),
            ByteArrayInputStream(ciphertext),
            output,
        )
        return output.toByteArray()
    }

    /**
     * The length check runs first, so copyOfRange never reads past the end of data shorter than
     * the prefix.
     */
    private fun startsWith(data: ByteArray, prefix: ByteArray): Boolean =
        data.size >= prefix.size &&
            data.copyOfRange(0, prefix.size).contentEquals(prefix)

    /**
     * encrypt and decrypt share this conversion, so the same passphrase gives the same bytes,
     * non-ASCII characters included.
     */
    private fun CharArray.toUtf8Bytes(): ByteArray =
        String(this).toByteArray(Charsets.UTF_8)
}
