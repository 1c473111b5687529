/*
 * Pairs a local IP address with its interface name and link kind.
 */
package com.veltevia.app.util

data class HostAddress(
    val ip: String,
    val interfaceName: String,
    val kind: LinkKind,
) {
    fun httpUrl(port: Int): String = "http://$ip:$port"
}
