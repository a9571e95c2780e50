/*
 * Serializable error body whose success flag defaults to false, so callers supply only the
 * message.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class OnvifErrorResponse(
    val success: Boolean = false,
    val error: String
)
