/*
 * Checks that a byte array is a run of back-to-back ADTS frames and returns its playing time. Each
 * frame's 7-byte header is read for sync bits, layer, sample-rate index, channel configuration,
 * frame length and block count. The method rejects input that is empty or oversized, truncated,
 * malformed, or whose rate or channels change between frames. It sums 1024 samples per raw block
 * into the duration.
 */
package com.ralteria.sirr_app.media

/**
 * Gate for voice uploads: parse the ADTS framing the platform AAC encoders
 * produce and bound what gets uploaded.
 */
object VoiceAudio {
    const val MAX_DURATION_MS = 300_000
    const val MAX_BYTES = 2 * 1024 * 1024
    const val SAMPLE_RATE = 44_100
    const val BIT_RATE = 32_000

    /**
     * Indexed by the header's 4-bit sampling-frequency index, so indices 13 to 15 have no entry
     * and are rejected as a bad sample rate.
     */
    private val RATES = intArrayOf(
        96000, 88200, 64000, 48000, 44100, 32000, 24000,
        22050, 16000, 12000, 11025, 8000, 7350,
    )

    class Rejected(message: String) : Exception(message)

    /** Measure `bytes` as a whole AAC-ADTS stream; its duration in ms. */
    @Throws(Rejected::class)
    fun check(bytes: ByteArray): Int {
        if (bytes.isEmpty()) throw Rejected("empty voice message")
        if (bytes.size > MAX_BYTES) throw Rejected("voice message too large")
        var total = 0L
        var rate = -1
        var channels = -1
        var offset = 0
        while (offset < bytes.size) {
            if (bytes.size - offset < 7) throw Rejected("truncated frame")
            val b0 = bytes[offset].toInt() and 0xFF
            val b1 = bytes[offset + 1].toInt() and 0xFF
            val b2 = bytes[offset + 2].toInt() and 0xFF
            val b3 = bytes[offset + 3].toInt() and 0xFF
            val b4 = bytes[offset + 4].toInt() and 0xFF
            val b5 = bytes[offset + 5].toInt() and 0xFF
            val b6 = bytes[offset + 6].toInt() and 0xFF
            if (b0 != 0xFF || b1 and 0xF0 != 0xF0) throw Rejected("not an AAC frame")
            if ((b1 shr 1) and 0x03 != 0) throw Rejected("not an AAC frame")
            val protectionAbsent = b1 and 1 == 1
            val rateIndex = (b2 shr 2) and 0x0F
            if (rateIndex >= RATES.size) throw Rejected("bad sample rate")
            val chan = ((b2 and 1) shl 2) or ((b3 shr 6) and 3)
            // The 13-bit length counts the header as well. For example, b3 low bits 0, b4 = 0x20
            // and b5 = 0x00 give 0x20 shl 3 = 256 bytes.
            val len = ((b3 and 3) shl 11) or (b4 shl 3) or ((b5 shr 5) and 7)
            val headerLen = if (protectionAbsent) 7 else 9
            // Requiring the length to exceed the header size also means offset grows on every
            // pass, so the loop always ends.
            if (len <= headerLen || offset + len > bytes.size) {
                throw Rejected("bad frame length")
            }
            if (rate == -1) {
                rate = RATES[rateIndex]
                channels = chan
            } else if (RATES[rateIndex] != rate || chan != channels) {
                throw Rejected("mixed formats")
            }
            // The low two bits of b6 hold the raw block count minus one. Each block is 1024
            // samples.
            total += ((b6 and 0x03) + 1) * 1024L
            offset += len
        }
        // Non-empty input runs the loop at least once, so rate is set here. For example, 2000
        // one-block frames at 44100 Hz give 2,048,000 samples, which is 46,439 ms.
        val ms = total * 1000 / rate
        // One second of slack is allowed over MAX_DURATION_MS.
        if (ms > MAX_DURATION_MS + 1000) throw Rejected("voice message too long")
        return ms.toInt()
    }
}
