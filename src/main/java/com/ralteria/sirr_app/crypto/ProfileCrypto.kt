package com.ralteria.sirr_app.crypto

import java.security.SecureRandom

import org.signal.libsignal.crypto.Aes256GcmDecryption
import org.signal.libsignal.crypto.Aes256GcmEncryption

/// Seals the profile name, avatar, and bio under the profile key, and opens
/// them again.
object ProfileCrypto {
 private const val VERSION: Byte = 1
 private const val NONCE = 12
 private const val TAG = 16
 private val random = SecureRandom()

 /// Version byte, nonce, the value padded to the field's size, then the tag.
 fun seal(profileKey: ByteArray, field: ProfileField, value: String): ByteArray {
  val padded = pad(value.toByteArray(Charsets.UTF_8), field.padTo)
  // Each seal draws a fresh nonce, because reusing a GCM nonce under the same profile key breaks
  // its secrecy.
  val nonce = ByteArray(NONCE).also(random::nextBytes)
  val gcm = Aes256GcmEncryption(
   profileKey, nonce, field.aad.toByteArray(Charsets.US_ASCII),
  )
  gcm.encrypt(padded)
  val tag = gcm.computeTag()
  return byteArrayOf(VERSION) + nonce + padded + tag
 }

 /// Null if anything is wrong with the blob.
 fun open(profileKey: ByteArray, field: ProfileField, ciphertext: ByteArray): String? {
  if (profileKey.size != 32) return null
  // The total length is fixed per field. NAME is 1 + 12 + 128 + 16 = 157 bytes.
  if (ciphertext.size != 1 + NONCE + field.padTo + TAG) return null
  if (ciphertext[0] != VERSION) return null
  val nonce = ciphertext.copyOfRange(1, 1 + NONCE)
  val body = ciphertext.copyOfRange(1 + NONCE, ciphertext.size - TAG)
  val tag = ciphertext.copyOfRange(ciphertext.size - TAG, ciphertext.size)
  val gcm = Aes256GcmDecryption(
   profileKey, nonce, field.aad.toByteArray(Charsets.US_ASCII),
  )
  // GCM decryption yields plaintext before the tag is checked, which is why it is wiped on
  // failure.
  gcm.decrypt(body)
  val ok = gcm.verifyTag(tag)
  if (!ok) {
   // Unauthenticated plaintext is wiped before giving up.
   body.fill(0)
   return null
  }
  // This is null when the authenticated body has no 0x80 marker.
  return unpad(body)?.toString(Charsets.UTF_8)
 }

 /// Leaves room for the 0x80 terminator it adds.
 private fun pad(value: ByteArray, to: Int): ByteArray {
  // The limit is strict: NAME takes at most 127 UTF-8 bytes.
  require(value.size < to) { "profile field is too long" }
  val out = ByteArray(to)
  System.arraycopy(value, 0, out, 0, value.size)
  out[value.size] = 0x80.toByte()
  return out
 }

 private fun unpad(padded: ByteArray): ByteArray? {
  var i = padded.size - 1
  while (i >= 0 && padded[i].toInt() == 0) i--
  if (i < 0 || padded[i] != 0x80.toByte()) return null
  return padded.copyOfRange(0, i)
 }
}
