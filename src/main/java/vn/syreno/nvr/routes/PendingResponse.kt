/*
 * Serializable response with a configured flag, overlay string and PendingItem members.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class PendingResponse(
    val configured: Boolean,
    val overlay: String,
    val members: List<PendingItem>,
)
