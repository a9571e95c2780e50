/*
 * Serializable value of a local IP, an optional name and ports that default to zero.
 */
package vn.syreno.nvr.gateway

import kotlinx.serialization.Serializable

@Serializable
data class EdgeCamera(
    val localIp: String,
    val name: String = "",
    val onvifPort: Int = 0,
    val rtspPort: Int = 0,
)
