package com.ralteria.sirr_app.storage

/// Raw database key plus what [DatabaseKeyManager.keyFor] did to produce it.
class DatabaseKeyResult(val key: ByteArray, val status: KeyStatus)
