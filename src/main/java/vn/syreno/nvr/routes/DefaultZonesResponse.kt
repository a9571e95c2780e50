/*
 * Serializable reply holding a success flag, an applied count and a list of camera strings.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class DefaultZonesResponse(
    val success: Boolean,
    val applied: Int,
    val cameras: List<String>
)
