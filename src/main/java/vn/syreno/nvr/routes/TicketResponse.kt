/*
 * Serializable result carrying a success flag, with resetToken and error both optional and null by
 * default.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class TicketResponse(
    val success: Boolean,
    val resetToken: String? = null,
    val error: String? = null,
)
