/*
 * Serializable error payload that pairs an error value with a message string.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class BkavErrorResponse(
    val error: String,
    val message: String,
)
