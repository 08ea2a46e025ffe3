/*
 * Tracks whether the device's default network is usable for internet traffic and publishes that as
 * a flow of booleans. The starting value comes from the active network's capabilities at
 * construction. A default-network callback, registered in init, then keeps the flag and the
 * tracked network up to date. The callback runs on a system thread while readers call
 * isCurrentlyOnline, so both values are shared. stop ends the updates.
 */
package com.solrelix.app.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val _isOnline = MutableStateFlow(connectivityManager.hasUsableNetwork())
    /**
     * Written by every callback; onLost compares against it to ignore losses of networks no longer
     * tracked.
     */
    @Volatile
    private var currentNetwork: Network? = connectivityManager.activeNetwork

    val isOnline: Flow<Boolean> = _isOnline.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Goes online without checking capabilities; a later onCapabilitiesChanged can lower the
        // flag again through isUsable.
        override fun onAvailable(network: Network) {
            currentNetwork = network
            _isOnline.value = true
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            currentNetwork = network
            _isOnline.value = networkCapabilities.isUsable()
        }

        override fun onLost(network: Network) {
            // Only go offline when the network we are tracking is the one that was lost
            if (network == currentNetwork) {
                currentNetwork = null
                _isOnline.value = false
            }
        }
    }

    /**
     * Must stay below callback's declaration, because Kotlin runs initializers in order and
     * callback has to exist before it is registered.
     */
    init {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun isCurrentlyOnline(): Boolean = _isOnline.value

    /**
     * runCatching ignores the exception unregisterNetworkCallback throws for a callback that is
     * not registered, so a second call does nothing.
     */
    fun stop() {
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
    }

    /**
     * Reports false when there is no active network or the system gives no capabilities for it.
     */
    private fun ConnectivityManager.hasUsableNetwork(): Boolean {
        val network = activeNetwork ?: return false
        val capabilities = getNetworkCapabilities(network) ?: return false
        return capabilities.isUsable()
    }

    /**
     * All three checks must pass: a Wi-Fi network with internet that is suspended gives false, and
     * so does a Bluetooth-only network.
     */
    private fun NetworkCapabilities.isUsable(): Boolean {
        val hasTransport = hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        val hasInternet = hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val notSuspended = hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        return hasTransport && hasInternet && notSuspended
    }
}
