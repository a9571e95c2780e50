/*
 * Kotlinx-serializable reply with a success flag, a rolled-back flag and a message.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class ApplyResponse(
    val success: Boolean,
    val rolledBack: Boolean,
    val message: String
)
