/*
 * Serializable result with a success flag plus optional error, filename and size.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class GeneralResponse(
    val success: Boolean,
    val error: String? = null,
    val filename: String? = null,
    val size: Long? = null
)
