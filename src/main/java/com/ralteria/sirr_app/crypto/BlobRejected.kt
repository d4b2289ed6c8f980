package com.ralteria.sirr_app.crypto

/** A blob did not open with the key and digest the message handed us. */
class BlobRejected(message: String) : Exception(message)
