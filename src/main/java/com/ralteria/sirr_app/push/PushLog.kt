package com.ralteria.sirr_app.push

import android.util.Log

/** Push and fetch events under one log tag, so a device log shows how each push arrived. */
object PushLog {
    const val TAG = "SirrPush"

    fun marker(text: String) {
        Log.i(TAG, text)
    }
}
