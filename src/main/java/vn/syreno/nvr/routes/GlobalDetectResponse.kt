/*
 * Serializable reply carrying a success flag, an enabled state and the camera strings still
 * needing a default zone.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class GlobalDetectResponse(
    val success: Boolean,
    val enabled: Boolean,
    val camerasNeedingDefaultZone: List<String>,
)
