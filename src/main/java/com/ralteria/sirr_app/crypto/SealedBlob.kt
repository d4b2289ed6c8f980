package com.ralteria.sirr_app.crypto

/**
 * A sealed media blob: the ciphertext plus the [key] and [digest] needed to
 * open and check it.
 */
class SealedBlob(val blob: ByteArray, val key: ByteArray, val digest: ByteArray)
