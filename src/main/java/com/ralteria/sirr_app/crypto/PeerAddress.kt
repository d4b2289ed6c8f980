package com.ralteria.sirr_app.crypto

/// A peer as a (name, deviceId) pair.
data class PeerAddress(val name: String, val deviceId: Int)
