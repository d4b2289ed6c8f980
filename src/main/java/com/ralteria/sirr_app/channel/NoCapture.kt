package com.ralteria.sirr_app.channel

import android.media.AudioAttributes
import android.os.Build

/**
 * Keeps other apps from capturing audio played with these attributes.
 */
fun AudioAttributes.Builder.noOtherAppCapture(): AudioAttributes.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Only the system may capture; other apps may not.
        setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_SYSTEM)
    } else {
        // Below Q (API 29) the builder comes back unchanged, since there is no capture policy to
        // set.
        this
    }
