/*
 * Answers two method-channel calls from Dart with details of the installed app. "version" reads
 * the package's own PackageInfo through the API that matches the running SDK and replies with a
 * map of name, build and code, all as strings. "dataBytes" counts the app's stored bytes through
 * SirrDataSize on a new thread, then posts the reply back to the main looper. Any other method
 * answers notImplemented.
 */
package com.ralteria.sirr_app.channel

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * App version and the app's on-device data size, answered from the platform.
 */
object AppInfoChannel {
    const val CHANNEL = "com.ralteria.sirr_app/app_info"

    fun register(messenger: BinaryMessenger, context: Context) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "version" -> {
                    // Android 13 and later take the flags as PackageInfoFlags. Older levels use
                    // the int overload, where 0 asks for no extra fields.
                    val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.packageManager.getPackageInfo(
                            context.packageName, PackageManager.PackageInfoFlags.of(0),
                        )
                    } else {
                        @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, 0)
                    }
                    // longVersionCode exists from Android 9; on earlier levels the int versionCode
                    // is widened to Long.
                    @Suppress("DEPRECATION")
                    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                    else info.versionCode.toLong()
                    // The build is the last three digits of the version code.
                    val build = if (code >= 1000) code % 1000 else code
                    // Both numbers go out as strings, so code 2041 gives build "41". A null
                    // versionName becomes an empty string.
                    result.success(
                        mapOf(
                            "name" to (info.versionName ?: ""),
                            "build" to build.toString(),
                            "code" to code.toString(),
                        ),
                    )
                }
                "dataBytes" -> {
                    // Walked off the UI thread; a failed count answers with an error.
                    Thread {
                        val bytes = try {
                            SirrDataSize.bytes(SirrDataSize.roots(context))
                        } catch (e: Exception) {
                            -1L
                        }
                        Handler(Looper.getMainLooper()).post {
                            if (bytes >= 0) result.success(bytes)
                            else result.error("SIZE", "could not count", null)
                        }
                    }.start()
                }
                else -> result.notImplemented()
            }
        }
    }
}
