/*
 * Serializable record with a required token; name and overlayIp default empty, and status defaults
 * to "pending".
 */
package vn.syreno.nvr.gateway

import kotlinx.serialization.Serializable

@Serializable
data class NebulaPending(
    val token: String,
    val name: String = "",
    val overlayIp: String = "",
    val status: String = "pending",
)
