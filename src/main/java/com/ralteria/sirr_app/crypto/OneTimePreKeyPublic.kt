/*
 * Carries one public one-time prekey as its id and key bytes, published through PreKeyUpload's
 * oneTimePreKeys list.
 */
package com.ralteria.sirr_app.crypto

class OneTimePreKeyPublic(val id: Int, val publicKey: ByteArray)
