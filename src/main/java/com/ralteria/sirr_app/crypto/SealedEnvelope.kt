package com.ralteria.sirr_app.crypto

/** An opened sealed-sender envelope: the plaintext and the sender's address. */
data class SealedEnvelope(
    val plaintext: ByteArray,
    val senderUuid: String,
    val senderDeviceId: Int,
)
