/*
 * Reports connectivity to Flutter in two ways: as a stream of string events, and as two yes/no
 * queries. onListen registers two NetworkCallbacks that feed emit, which posts each event to the
 * main thread. onCancel unregisters both callbacks and clears the fields, so a new onListen starts
 * fresh. Network ids are Network.hashCode(), so "default:" and "lost:" events for the same network
 * carry the same number. A lost default network that also has internet capability may report
 * "lost:<id>" twice, once from each callback.
 */
package com.ralteria.sirr_app.channel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * What the device is on, read two ways:
 *
 *   - [CHANNEL] streams default-network changes ("default:<id>") and lost
 *     networks ("lost:<id>").
 *
 *   - [STATE] answers `validated` and `unmetered` for the active network.
 */
class NetworkChannel(private val context: Context) : EventChannel.StreamHandler {

    /**
     * These fields are non-null only between onListen and onCancel.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var lossCallback: ConnectivityManager.NetworkCallback? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        // With no ConnectivityManager or no sink, nothing is registered and the stream stays
        // silent.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        sink ?: return

        // Changes of the default network.
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The id is only the hash of the Network, used to match later events, not a stable
                // network identifier.
                emit(sink, "default:${network.hashCode()}")
            }

            override fun onLost(network: Network) {
                emit(sink, "lost:${network.hashCode()}")
            }
        }.also { cm.registerDefaultNetworkCallback(it) }

        // Loss of any network with internet capability.
        lossCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                emit(sink, "lost:${network.hashCode()}")
            }
        }.also {
            // The request names only the INTERNET capability, so a loss on any such network is
            // reported, default or not.
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                it,
            )
        }
    }

    // Events are delivered to the sink on the main thread.
    private fun emit(sink: EventChannel.EventSink, event: String) {
        // Network callbacks arrive off the main thread, so the event is posted to the main looper
        // before it reaches the sink.
        main.post { sink.success(event) }
    }

    override fun onCancel(arguments: Any?) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // runCatching swallows a failed unregister, for example for a callback that was never
        // registered, so onCancel always clears both fields.
        callback?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        lossCallback?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        callback = null
        lossCallback = null
    }

    companion object {
        const val CHANNEL = "com.ralteria.sirr_app/network"

        /** Answers `validated` and `unmetered` for the active network. */
        const val STATE = "com.ralteria.sirr_app/network_state"

        fun register(messenger: BinaryMessenger, context: Context) {
            // Gets the application context, so the long-lived callbacks hold no Activity.
            EventChannel(messenger, CHANNEL).setStreamHandler(NetworkChannel(context.applicationContext))

            val appContext = context.applicationContext
            MethodChannel(messenger, STATE).setMethodCallHandler { call, result ->
                fun caps(): NetworkCapabilities? {
                    val cm = appContext.getSystemService(ConnectivityManager::class.java)
                    // Returns null when there is no manager or no active network; both queries
                    // then answer false.
                    return cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                }
                when (call.method) {
                    // Unknown reads as NOT unmetered.
                    "unmetered" -> result.success(caps()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true)
                    // Unknown reads as NOT validated.
                    "validated" -> result.success(caps()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
                    else -> result.notImplemented()
                }
            }
        }
    }
}
