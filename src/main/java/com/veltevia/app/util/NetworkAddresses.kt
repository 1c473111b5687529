/*
 * Collects the device's IPv4 addresses on interfaces that are up, skipping loopback, link-local
 * and interfaces whose names look cellular, VPN or virtual, and tags each with a kind guessed from
 * the interface name. hosts walks the interfaces, filters through isIgnoredInterface, classify and
 * isIgnoredIp, then deduplicates and sorts; preferredHotspotIp takes the first hotspot entry of
 * that sorted list. Nothing is cached, so every call rescans the interfaces.
 */
package com.veltevia.app.util

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkAddresses {

    fun hosts(): List<HostAddress> {
        val results = mutableListOf<HostAddress>()
        // getNetworkInterfaces may return null when no interfaces are found, which yields an empty
        // list here.
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return results
        for (nif in interfaces) {
            if (!nif.isUp || nif.isLoopback) continue
            // The lowercased name is used only for matching; the result keeps the original
            // nif.name.
            val name = nif.name.lowercase()
            if (isIgnoredInterface(name)) continue
            val kind = classify(name)
            for (addr in nif.inetAddresses) {
                if (addr !is Inet4Address) continue
                if (addr.isLoopbackAddress || addr.isLinkLocalAddress) continue
                val ip = addr.hostAddress ?: continue
                if (isIgnoredIp(ip)) continue
                results.add(HostAddress(ip, nif.name, kind))
            }
        }
        return results
            .distinctBy { it.ip }
            .sortedWith(
                compareBy<HostAddress> {
                    when (it.kind) {
                        LinkKind.HOTSPOT -> 0
                        LinkKind.WIFI -> 1
                        LinkKind.OTHER -> 2
                    }
                }.thenBy { it.ip }
            )
    }

    /** First address on a hotspot interface, or null if there is none. */
    fun preferredHotspotIp(): String? {
        return hosts().firstOrNull { it.kind == LinkKind.HOTSPOT }?.ip
    }

    private fun classify(name: String): LinkKind {
        return when {
            // Hotspot patterns are tested first, so "wlan1" becomes HOTSPOT even though it also
            // starts with "wlan".
            name.startsWith("ap_") ||
                (name.startsWith("ap") && name.contains("wlan")) ||
                name.contains("softap") ||
                name.contains("hotspot") ||
                name.contains("tether") ||
                name == "wlan1" ||
                name == "wlan2" ||
                name.startsWith("swlan") -> LinkKind.HOTSPOT
            // Wired-style names (eth, en) share the WIFI kind; anything unmatched, e.g. "rndis0",
            // is OTHER.
            name.startsWith("wlan") || name.startsWith("eth") || name.startsWith("en") ->
                LinkKind.WIFI
            else -> LinkKind.OTHER
        }
    }

    private fun isIgnoredInterface(name: String): Boolean {
        // Cellular, VPN and virtual interfaces
        return name.startsWith("rmnet") ||
            name.startsWith("ccmni") ||
            name.startsWith("tun") ||
            name.startsWith("ppp") ||
            name.startsWith("dummy") ||
            name.startsWith("ipsec") ||
            name.startsWith("sit") ||
            name.contains("vpn") ||
            name == "lo"
    }

    private fun isIgnoredIp(ip: String): Boolean {
        // 169.254.0.0/16 link-local
        return ip.startsWith("169.254.")
    }
}
