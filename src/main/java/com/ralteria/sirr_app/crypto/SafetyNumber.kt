package com.ralteria.sirr_app.crypto

/** The safety number and QR payload for one conversation, plus its trust state. */
class SafetyNumber(
    val digits: String,
    val qrPayload: ByteArray,
    val verified: Boolean,
    /** The peer's identity changed and the new one has not been acknowledged. */
    val changedUnacknowledged: Boolean,
)
