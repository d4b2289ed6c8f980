package com.ralteria.sirr_app.crypto

/// One profile field. [aad] binds the ciphertext to its field, so a blob
/// stored as the bio can't be replayed where the avatar is read.
enum class ProfileField(val padTo: Int, val aad: String) {
 /**
  * Each padTo includes the 0x80 marker byte.
  */
 NAME(padTo = 128, aad = "sirr-profile-name-v1"),
 AVATAR(padTo = 256, aad = "sirr-profile-avatar-v1"),
 BIO(padTo = 512, aad = "sirr-profile-bio-v1");
}
