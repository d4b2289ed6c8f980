package com.ralteria.sirr_app.crypto

/** An opaque ciphertext envelope: its [type] and its [body] bytes. */
class Ciphertext(
    val type: CiphertextType,
    val body: ByteArray,
)
