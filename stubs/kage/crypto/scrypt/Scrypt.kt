// Stand-in for the kage library (not served by any registry here): the scrypt passphrase recipient
// and identity of the public age v1 format, on BouncyCastle's SCrypt.
package kage.crypto.scrypt

import java.security.SecureRandom
import java.util.Base64
import kage.Age
import kage.Stanza
import org.bouncycastle.crypto.generators.SCrypt

private const val LABEL = "age-encryption.org/v1/scrypt"
private const val MAX_WORK_FACTOR = 22

private fun wrapKey(passphrase: ByteArray, salt: ByteArray, workFactor: Int): ByteArray =
    SCrypt.generate(passphrase, LABEL.toByteArray(Charsets.US_ASCII) + salt, 1 shl workFactor, 8, 1, 32)

/** Encrypts the file key to a passphrase; log2 of scrypt's cost is [workFactor]. */
class ScryptRecipient(private val passphrase: ByteArray, private val workFactor: Int) {
    fun wrap(fileKey: ByteArray): Stanza {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val body = Age.aead(true, wrapKey(passphrase, salt, workFactor), ByteArray(12), fileKey)
        return Stanza("scrypt", listOf(Base64.getEncoder().withoutPadding().encodeToString(salt), "$workFactor"), body)
    }
}

/** Finds the file key in an scrypt stanza; a wrong passphrase fails the tag check. */
class ScryptIdentity(private val passphrase: ByteArray) {
    fun unwrap(stanzas: List<Stanza>): ByteArray? {
        val s = stanzas.firstOrNull { it.type == "scrypt" } ?: return null
        require(stanzas.size == 1) { "an scrypt stanza must be alone in the header" }
        val salt = Base64.getDecoder().decode(s.args[0])
        val workFactor = s.args[1].toInt()
        require(salt.size == 16 && workFactor in 1..MAX_WORK_FACTOR && s.body.size == 32) { "bad scrypt stanza" }
        return try {
            Age.aead(false, wrapKey(passphrase, salt, workFactor), ByteArray(12), s.body)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("Feil passordfrase", e)
        }
    }
}
