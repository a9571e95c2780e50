/*
 * Serializable result record holding a success flag, action string and profile token.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class OnvifPtzResponse(
    val success: Boolean,
    val action: String,
    val profileToken: String,
)
