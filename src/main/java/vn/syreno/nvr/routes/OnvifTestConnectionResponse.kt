/*
 * Serializable ONVIF connection-test result: endpoint, device identity fields and profile tokens
 * as strings.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class OnvifTestConnectionResponse(
    val success: Boolean,
    val endpoint: String,
    val manufacturer: String,
    val model: String,
    val firmwareVersion: String,
    val serialNumber: String,
    val profiles: List<String>
)
