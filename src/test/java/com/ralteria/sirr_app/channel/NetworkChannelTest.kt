/*
 * Checks that the network channel forwards default-network changes to a Dart listener and that its
 * state channel reports the unmetered and validated capabilities. The ConnectivityManager shadow
 * is set to keep registered callbacks so that they can be counted. Listening adds callbacks, and
 * cancelling must remove them all again.
 */
package com.ralteria.sirr_app.channel

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.ralteria.sirr_app.MainActivity
import com.ralteria.sirr_app.console.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkChannelTest {
    @Test
    fun networkChangesReachDartAndStateFollowsTheCapabilities() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = Dart.engine(1)
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager).apply { setNetworkCallbacksEnabled(true) }
        // Each capability is asked as a method of the STATE channel with no arguments.
        fun state() = listOf("unmetered", "validated").map { Dart.call(engine, NetworkChannel.STATE, it).value }
        val before = connectivity.networkCallbacks.size
        Dart.listen(engine, NetworkChannel.CHANNEL)
        // With no network set yet, both answers are false.
        assertEquals(listOf(false, false), state())

        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val wifi = manager.activeNetwork!!
        val internet = ShadowNetworkCapabilities.newInstance()
        // What an unmetered internet network carries, so the app's request for internet matches it too.
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED, NetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
        ).forEach { shadowOf(internet).addCapability(it) }
        connectivity.setNetworkCapabilities(wifi, internet)
        // Runs pending work so the capability change reaches the channel before state() reads it.
        Dart.runUntil(0) { false }
        // validated stays false because NET_CAPABILITY_VALIDATED is not among the added
        // capabilities.
        assertEquals(listOf(true, false), state())

        connectivity.setActiveNetworkInfo(null)
        connectivity.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance())
        Dart.runUntil(0) { false }
        val id = wifi.hashCode()
        // Events name the network by its hashCode. Clearing the active network and emptying its
        // capabilities yields lost twice.
        assertEquals(listOf("default:$id", "lost:$id", "lost:$id").map { "event ${NetworkChannel.CHANNEL} \"$it\"" }, Dart.heard)
        Dart.cancel(engine, NetworkChannel.CHANNEL)
        // Cancelling must unregister every callback that listen added.
        assertEquals(before, connectivity.networkCallbacks.size)
    }
}
