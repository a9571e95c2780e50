/*
 * Serializable error body of two required strings, error and message.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class PushErrorResponse(
    val error: String,
    val message: String
)
