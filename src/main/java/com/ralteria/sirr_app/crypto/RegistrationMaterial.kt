package com.ralteria.sirr_app.crypto

/**
 * Material handed over at account creation: the prekey upload, the username
 * with its hash and proof, an auth token and the unidentified access key.
 */
class RegistrationMaterial(
    val upload: PreKeyUpload,
    val username: String,
    val usernameHash: ByteArray,
    val usernameProof: ByteArray,
    val authToken: ByteArray,
    val unidentifiedAccessKey: ByteArray,
    /** Optional registration lock; null when absent. */
    val registrationLock: ByteArray?,
)
