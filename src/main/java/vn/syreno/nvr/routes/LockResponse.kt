/*
 * Serializable lock result: a success flag and an error message that defaults to null.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class LockResponse(
    val success: Boolean,
    val error: String? = null
)
