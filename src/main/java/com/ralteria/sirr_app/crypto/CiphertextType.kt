/*
 * Labels which of two kinds a Ciphertext envelope is: PREKEY or WHISPER.
 */
package com.ralteria.sirr_app.crypto

enum class CiphertextType { PREKEY, WHISPER }
