// Stand-in for the kage library (not served by any registry here): only the members that
// AgeBackupCrypto calls, written from the public age v1 format on BouncyCastle. It reads and writes
// real age files with one scrypt (passphrase) recipient; other recipient types and ASCII armor are
// not handled.
package kage

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.Base64
import kage.crypto.scrypt.ScryptIdentity
import kage.crypto.scrypt.ScryptRecipient
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

/** One header stanza: `-> type args…` and its body. */
class Stanza(val type: String, val args: List<String>, val body: ByteArray)

object Age {
    private const val INTRO = "age-encryption.org/v1"
    private const val CHUNK = 64 * 1024
    private val b64 = Base64.getEncoder().withoutPadding()
    private val unb64 = Base64.getDecoder()

    fun encryptStream(recipients: List<ScryptRecipient>, inputStream: InputStream, outputStream: OutputStream) {
        require(recipients.size == 1) { "an scrypt recipient must be the only one" }
        val random = SecureRandom()
        val fileKey = ByteArray(16).also(random::nextBytes)
        val header = StringBuilder("$INTRO\n")
        for (s in recipients.map { it.wrap(fileKey) }) {
            header.append("-> ${s.type} ${s.args.joinToString(" ")}\n")
            val body = b64.encodeToString(s.body)
            body.chunked(64).forEach { header.append(it).append('\n') }
            if (body.length % 64 == 0) header.append('\n')
        }
        header.append("---")
        val mac = headerMac(fileKey, header.toString().toByteArray(Charsets.US_ASCII))
        header.append(' ').append(b64.encodeToString(mac)).append('\n')
        outputStream.write(header.toString().toByteArray(Charsets.US_ASCII))

        val nonce = ByteArray(16).also(random::nextBytes)
        outputStream.write(nonce)
        val payloadKey = hkdf(fileKey, nonce, "payload")
        // The whole input is read into memory before any chunk is sealed, so memory use grows with
        // the plaintext, although the age format is laid out so that 64 KiB chunks can be sealed
        // as they are read.
        val plain = inputStream.readBytes()
        val chunks = if (plain.isEmpty()) 1 else (plain.size + CHUNK - 1) / CHUNK
        for (i in 0 until chunks) {
            val part = plain.copyOfRange(i * CHUNK, minOf(plain.size, (i + 1) * CHUNK))
            outputStream.write(aead(true, payloadKey, chunkNonce(i.toLong(), i == chunks - 1), part))
        }
        outputStream.flush()
    }

    fun decryptStream(identities: List<ScryptIdentity>, inputStream: InputStream, outputStream: OutputStream) {
        val data = inputStream.readBytes()
        var pos = 0
        fun line(): String {
            val end = (pos until data.size).firstOrNull { data[it] == '\n'.code.toByte() }
                ?: throw IllegalArgumentException("age header is cut off")
            return String(data, pos, end - pos, Charsets.US_ASCII).also { pos = end + 1 }
        }
        require(line() == INTRO) { "not an age v1 file" }
        val stanzas = mutableListOf<Stanza>()
        var next = line()
        while (next.startsWith("-> ")) {
            val parts = next.removePrefix("-> ").split(' ')
            val body = ByteArrayOutputStream()
            while (true) {
                val l = line()
                body.write(unb64.decode(l))
                if (l.length < 64) break
            }
            stanzas += Stanza(parts[0], parts.drop(1), body.toByteArray())
            next = line()
        }
        require(next.startsWith("--- ")) { "malformed age header" }
        val headerEnd = pos - next.length - 1 + 3
        val fileKey = identities.firstNotNullOfOrNull { it.unwrap(stanzas) }
            ?: throw IllegalArgumentException("no identity matched any of the recipients")
        val mac = headerMac(fileKey, data.copyOfRange(0, headerEnd))
        require(mac.contentEquals(unb64.decode(next.removePrefix("--- ")))) { "age header MAC mismatch" }

        require(data.size - pos >= 16) { "age payload is cut off" }
        val payloadKey = hkdf(fileKey, data.copyOfRange(pos, pos + 16), "payload")
        pos += 16
        var counter = 0L
        val sealed = CHUNK + 16
        // This loop does not reject an empty final chunk that follows full ones, which the age
        // format forbids, so such a file still decrypts in this stub.
        while (true) {
            val end = minOf(data.size, pos + sealed)
            val last = end == data.size
            outputStream.write(aead(false, payloadKey, chunkNonce(counter++, last), data.copyOfRange(pos, end)))
            pos = end
            if (last) break
        }
        outputStream.flush()
    }

    internal fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, info.toByteArray(Charsets.US_ASCII)))
        return ByteArray(32).also { gen.generateBytes(it, 0, 32) }
    }

    /** ChaCha20-Poly1305; a failed tag check throws. */
    internal fun aead(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray): ByteArray {
        val c = ChaCha20Poly1305()
        c.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce))
        val out = ByteArray(c.getOutputSize(input.size))
        val n = c.processBytes(input, 0, input.size, out, 0)
        try {
            c.doFinal(out, n)
        } catch (e: org.bouncycastle.crypto.InvalidCipherTextException) {
            throw IllegalArgumentException("age decryption failed", e)
        }
        return out
    }

    private fun headerMac(fileKey: ByteArray, header: ByteArray): ByteArray {
        val hmac = HMac(SHA256Digest())
        hmac.init(KeyParameter(hkdf(fileKey, ByteArray(0), "header")))
        hmac.update(header, 0, header.size)
        return ByteArray(32).also { hmac.doFinal(it, 0) }
    }

    /** 11-byte big-endian chunk counter, then 1 for the last chunk. */
    private fun chunkNonce(counter: Long, last: Boolean): ByteArray {
        val n = ByteArray(12)
        for (i in 0 until 8) n[10 - i] = (counter ushr (8 * i)).toByte()
        n[11] = if (last) 1 else 0
        return n
    }
}
