package com.ralteria.sirr_app.crypto

/**
 * Per-device credentials: the account, the device id and its auth token.
 */
class DeviceCredentials(
    val accountId: String,
    val deviceId: Int,
    val authToken: ByteArray
)
