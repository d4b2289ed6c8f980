package com.ralteria.sirr_app.crypto

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import org.signal.libsignal.crypto.Aes256GcmDecryption
import org.signal.libsignal.crypto.Aes256GcmEncryption
import org.signal.libsignal.protocol.InvalidKeyException

/**
 * Encrypt an attachment under a fresh random key with AES-256-GCM.
 *
 * A blob is a version byte, a 12-byte nonce, the ciphertext and a 16-byte
 * tag. To open it the recipient needs the key and the SHA-256 of the blob.
 */
object BlobCrypto {

    /** Bound to the bytes so a blob cannot be replayed as something else. */
    private val AAD = "sirr-image-v1".toByteArray(Charsets.US_ASCII)

    private const val VERSION: Byte = 1
    private const val NONCE = 12
    private const val TAG = 16

    private val random = SecureRandom()

    @Throws(NoSuchAlgorithmException::class, InvalidKeyException::class)
    fun seal(plaintext: ByteArray): SealedBlob {
        // Empty input is refused, which matches open()'s one-byte minimum.
        require(plaintext.isNotEmpty()) { "nothing to encrypt" }

        val key = ByteArray(32).also(random::nextBytes)
        // The key is new for every blob, so a random 12-byte nonce is never reused under the same
        // key.
        val nonce = ByteArray(NONCE).also(random::nextBytes)

        // The binding encrypts in place, so it gets a copy rather than
        // the caller's bytes.
        val data = plaintext.copyOf()
        val enc = Aes256GcmEncryption(key, nonce, AAD)
        enc.encrypt(data)
        val tag = enc.computeTag()

        // A 100-byte plaintext gives 1 + 12 + 100 + 16 = 129 bytes.
        val blob = ByteArray(1 + NONCE + data.size + tag.size)
        blob[0] = VERSION
        nonce.copyInto(blob, 1)
        data.copyInto(blob, 1 + NONCE)
        tag.copyInto(blob, 1 + NONCE + data.size)

        // The digest covers the whole blob, including the version, nonce and tag.
        return SealedBlob(blob, key, sha256(blob))
    }

    /**
     * Decrypt a downloaded blob.
     *
     * The SHA-256 the message carried is checked against the bytes we were
     * handed before anything is decrypted.
     */
    @Throws(BlobRejected::class, NoSuchAlgorithmException::class, InvalidKeyException::class)
    fun open(blob: ByteArray, key: ByteArray, digest: ByteArray): ByteArray {
        if (key.size != 32) throw BlobRejected("wrong key size")
        // The digest is checked first, so any altered or truncated file fails here.
        if (!MessageDigest.isEqual(sha256(blob), digest)) {
            throw BlobRejected("this file is not the one that was sent")
        }
        // At least one byte of content besides the header and the tag.
        if (blob.size < 1 + NONCE + TAG + 1) throw BlobRejected("file is too short to be real")
        if (blob[0] != VERSION) throw BlobRejected("unsupported file version")

        val nonce = blob.copyOfRange(1, 1 + NONCE)
        val data = blob.copyOfRange(1 + NONCE, blob.size - TAG)
        val tag = blob.copyOfRange(blob.size - TAG, blob.size)

        val dec = Aes256GcmDecryption(key, nonce, AAD)
        dec.decrypt(data)
        if (!dec.verifyTag(tag)) {
            // decrypt ran before the tag check, so the unauthenticated plaintext is wiped before
            // the error.
            data.fill(0)
            throw BlobRejected("this file has been tampered with")
        }
        return data
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)
}
