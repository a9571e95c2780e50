/*
 * Serializable result with a required token; region and lighthouse fields decode as empty strings
 * when absent.
 */
package vn.syreno.nvr.gateway

import kotlinx.serialization.Serializable

@Serializable
data class NebulaMintResult(
    val token: String,
    val region: String = "",
    val lighthouse: String = "",
    val lighthouseOverlayIp: String = "",
)
