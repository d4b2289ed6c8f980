package com.ralteria.sirr_app.crypto

/**
 * A Kyber one-time pre-key public part: `id` + the public key bytes + the signature
 * by the device's identity key over the key bytes.
 */
class KyberPreKeyPublic(
    val id: Int,
    /** Serialized Kyber public key bytes. */
    val publicKey: ByteArray,
    /** Signature by the device identity key over [publicKey]. */
    val signature: ByteArray
)
