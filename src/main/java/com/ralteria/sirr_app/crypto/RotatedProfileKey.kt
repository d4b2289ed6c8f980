package com.ralteria.sirr_app.crypto

/** A profile key plus its unidentified access key. */
class RotatedProfileKey(val profileKey: ByteArray, val unidentifiedAccessKey: ByteArray)
