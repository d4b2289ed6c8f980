package com.ralteria.sirr_app.crypto

/// Padding for a message before it is sealed, and removal after it is opened.
object MessagePadding {
 /// The smallest padded size; longer messages double it until they fit.
 const val BUCKET = 2048

 /// Anything longer than this is refused.
 const val MAX_PLAINTEXT = 65535

 /// Lengths from this up are refused by [paddedLength].
 const val MAX_PADDED = 65536

 /// The size a message of [n] bytes is padded out to, without padding it.
 fun paddedLength(n: Int): Int {
  // The limit sits one below MAX_PADDED because the 0x80 marker needs a byte, so the result never
  // exceeds 65536.
  require(n >= 0 && n < MAX_PADDED) { "message too long" }
  var target = BUCKET
  // The extra byte is for the 0x80 marker. For example, 2047 bytes pad to 2048, but 2048 bytes pad
  // to 4096.
  val needed = n + 1
  if (needed <= target) return target
  while (target < needed) target *= 2
  return target
 }

 /// Padded with a 0x80 marker and zeros up to the next power of two, so the
 /// ciphertext does not reveal the message length.
 fun pad(plain: ByteArray): ByteArray {
  val out = plain.copyOf(paddedLength(plain.size))
  out[plain.size] = 0x80.toByte()
  return out
 }

 /// Throws unless the marker is found, which means this is not a message
 /// padded by pad().
 fun unpad(padded: ByteArray): ByteArray {
  var i = padded.size - 1
  // Only zeros after the marker are skipped, so a message's own trailing zeros survive.
  while (i >= 0 && padded[i] == 0.toByte()) i--
  require(i >= 0 && padded[i] == 0x80.toByte()) { "bad padding" }
  return padded.copyOf(i)
 }
}
