/*
 * Adjusts and inspects the process's network routing on a device that may be sharing a hotspot.
 * prepareProcessNetworking first clears any process-wide network binding. It then logs the first
 * HOTSPOT address from NetworkAddresses.hosts() and the IPv4 addresses of every interface that is
 * up. internetNetwork picks a network with the INTERNET capability and skips interfaces that
 * isSoftAp flags by name.
 */
package com.veltevia.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object HotspotNetworking {

    private const val TAG = "HotspotNetworking"

    fun prepareProcessNetworking(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Any exception from unbinding is logged and swallowed, so the hotspot lookup and
        // interface logging still run.
        try {
            // Clear any process-wide network binding.
            cm.bindProcessToNetwork(null)
            Log.i(TAG, "Cleared process network binding")
        } catch (e: Exception) {
            Log.w(TAG, "unbindProcessToNetwork failed", e)
        }

        // Only the first hotspot address is logged, and it is used only for logging, not returned.
        val hotspot = NetworkAddresses.hosts().firstOrNull { it.kind == LinkKind.HOTSPOT }
        if (hotspot != null) {
            Log.i(TAG, "Hotspot iface=${hotspot.interfaceName} ip=${hotspot.ip}")
        } else {
            Log.i(TAG, "No hotspot interface (tunnel still works over cellular)")
        }
        logInterfaces()
    }

    /** Network with INTERNET capability that is not a SoftAP interface; falls back to the active network. */
    fun internetNetwork(context: Context): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val active = cm.activeNetwork
        // The active network is preferred when it has INTERNET and is not a SoftAP link.
        if (active != null) {
            val caps = cm.getNetworkCapabilities(active)
            if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                !isSoftAp(cm, active)
            ) {
                return active
            }
        }
        // Otherwise, all networks are scanned in the order the system returns them, and the first
        // non-SoftAP network with INTERNET is returned.
        for (net in cm.allNetworks) {
            if (isSoftAp(cm, net)) continue
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return net
        }
        // If that scan finds nothing, the active network is returned even if it lacks INTERNET or
        // is SoftAP. The result is null when there is no active network.
        return active
    }

    private fun isSoftAp(cm: ConnectivityManager, network: Network): Boolean {
        // A network with no link properties gives "", which is not treated as SoftAP. For example,
        // "ap_br_wlan2" matches the prefix and "wlan0" matches nothing.
        val name = cm.getLinkProperties(network)?.interfaceName?.lowercase().orEmpty()
        return name.startsWith("ap_") || name.contains("softap") || name.contains("tether")
    }

    private fun logInterfaces() {
        // If getNetworkInterfaces returns null, nothing is logged.
        val nif = NetworkInterface.getNetworkInterfaces() ?: return
        for (iface in nif) {
            if (!iface.isUp) continue
            // Only IPv4 addresses are kept, so interfaces that have only IPv6 addresses are
            // skipped.
            val ips = Collections.list(iface.inetAddresses)
                .filterIsInstance<Inet4Address>()
                .mapNotNull { it.hostAddress }
            if (ips.isNotEmpty()) {
                Log.i(TAG, "iface=${iface.name} ips=$ips")
            }
        }
    }
}
