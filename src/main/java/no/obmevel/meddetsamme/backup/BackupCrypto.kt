package no.obmevel.meddetsamme.backup

/**
 * Abstraction over the at-rest encryption used for backup files.
 *
 * Detection is by magic bytes/prefix. Import selects the matching implementation.
 */
interface BackupCrypto {

    /** Stable identifier of this format. */
    val formatId: String

    /**
     * True if [data] is in this format. Used to select the implementation.
     */
    fun matches(data: ByteArray): Boolean

    fun encrypt(plaintext: ByteArray, passphrase: CharArray): ByteArray
    fun decrypt(ciphertext: ByteArray, passphrase: CharArray): ByteArray

    companion object {
        /**
         * detect returns the first match, so this order decides which format claims data that more
         * than one would accept.
         */
        fun all(): List<BackupCrypto> = listOf(AgeBackupCrypto, JceBackupCrypto)

        /**
         * Returns the crypto implementation matching [data], or null if none matches.
         */
        fun detect(data: ByteArray): BackupCrypto? = all().firstOrNull { it.matches(data) }
    }
}
