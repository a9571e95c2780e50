/*
 * Health reply decoded by NebulaCaClient.health(); only ok is required, and the other fields
 * default to empty or zero.
 */
package vn.syreno.nvr.gateway

import kotlinx.serialization.Serializable

@Serializable
data class NebulaHealth(
    val ok: Boolean,
    val lighthouse: String = "",
    val pending: Int = 0,
    val uptimeSec: Long = 0,
)
