package com.ralteria.sirr_app.crypto

/// How many one-time keys of each kind are left.
class PreKeyCounts(val oneTime: Int, val oneTimeKyber: Int)
