/*
 * Serializable record of one network setup: MAC, IP, netmask, gateway and a list of DNS servers.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class NetworkConfig(
    val mac: String,
    val ip: String,
    val netmask: String,
    val gateway: String,
    val dns: List<String>
)
