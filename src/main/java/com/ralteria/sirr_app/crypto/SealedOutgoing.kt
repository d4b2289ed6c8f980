package com.ralteria.sirr_app.crypto

/** A sealed-sender envelope plus the recipient's registration id. */
class SealedOutgoing(val envelope: ByteArray, val remoteRegistrationId: Int)
