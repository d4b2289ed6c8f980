package com.ralteria.sirr_app.channel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.ralteria.sirr_app.reminders.InactivityReminders
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The inactivity reminders ([InactivityReminders]): their schedule, the lock-screen and
 * generic-only settings, and what is planned and showing. [activity] is the open activity, which
 * asks for the notification permission; once it is granted, a due reminder rings at once.
 * Background engines have no activity.
 */
class RemindersChannel private constructor(
    private val context: Context,
    private val activity: Activity?,
) {
    companion object {
        const val CHANNEL = "com.ralteria.sirr_app/reminders"
        private const val REQUEST_CODE = 1180

        fun register(messenger: BinaryMessenger, context: Context, activity: Activity?): RemindersChannel {
            val channel = RemindersChannel(context.applicationContext, activity)
            MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "requestPermission" -> channel.requestPermission(result)
                    "schedule", "clear", "settings", "setSettings", "state" -> channel.offMain(call, result)
                    else -> result.notImplemented()
                }
            }
            return channel
        }
    }

    private var pendingPermission: MethodChannel.Result? = null
    private val main = Handler(Looper.getMainLooper())

    /** File, alarm and notification work runs off the UI thread; the reply is posted back. */
    private fun offMain(call: MethodCall, result: MethodChannel.Result) {
        Thread {
            try {
                val out = handle(call)
                main.post { result.success(out) }
            } catch (e: IllegalArgumentException) {
                // Reminder days outside 1 until the deletion day, or missing arguments.
                main.post { result.error("INVALID_ARGUMENT", e.message ?: "reminders: bad arguments", null) }
            } catch (e: ClassCastException) {
                main.post { result.error("INVALID_ARGUMENT", "reminders: bad arguments", null) }
            } catch (e: Exception) {
                main.post { result.error("INTERNAL", e.javaClass.simpleName, null) }
            }
        }.start()
    }

    private fun handle(call: MethodCall): Any? = when (call.method) {
        "schedule" -> {
            InactivityReminders.schedule(
                context,
                lastDay = call.argument<Number>("lastActivityDay")?.toLong() ?: throw IllegalArgumentException(),
                reminderDays = (call.argument<List<*>>("reminderDays") ?: throw IllegalArgumentException())
                    .map { (it as Number).toInt() },
                deleteAfterDays = call.argument<Number>("deleteAfterDays")?.toInt() ?: throw IllegalArgumentException(),
            )
            null
        }
        "clear" -> {
            InactivityReminders.clear(context)
            null
        }
        "settings" -> mapOf(
            "lockScreen" to InactivityReminders.lockScreenAllowed(context),
            "genericOnly" to InactivityReminders.genericOnly(context),
        )
        "setSettings" -> {
            // Either setting may come alone; the other is left as it is.
            call.argument<Boolean>("lockScreen")?.let { InactivityReminders.setLockScreenAllowed(context, it) }
            call.argument<Boolean>("genericOnly")?.let { InactivityReminders.setGenericOnly(context, it) }
            null
        }
        // "state"
        else -> mapOf(
            "plan" to InactivityReminders.load(context)?.let {
                mapOf(
                    "lastActivityDay" to it.lastActivityEpochDay,
                    "reminderDays" to it.reminderDays,
                    "deleteAfterDays" to it.deleteAfterDays,
                    "shownDay" to it.shownDay,
                    "ackDay" to it.ackDay,
                )
            },
            "showing" to InactivityReminders.isShowing(context),
            "armed" to InactivityReminders.isArmed(context),
        )
    }

    /** POST_NOTIFICATIONS is a runtime permission from API 33 (Tiramisu) on; before, it is held. */
    private fun permitted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** Without an activity no prompt can be shown, so the current state is the answer. */
    private fun requestPermission(result: MethodChannel.Result) {
        if (activity == null || permitted()) return result.success(permitted())
        // One prompt at a time: an earlier caller still waiting is answered first.
        pendingPermission?.success(false)
        pendingPermission = result
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
    }

    /** Claims the answer to [requestPermission]; other request codes are left to other handlers. */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val granted = permitted()
        pendingPermission?.success(granted)
        pendingPermission = null
        if (granted) Thread { InactivityReminders.fire(context) }.start()
        return true
    }
}
