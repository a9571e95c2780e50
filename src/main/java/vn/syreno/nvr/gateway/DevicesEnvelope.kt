/*
 * Serializable wrapper for a list of EdgeDevice entries; a missing "devices" key decodes as an
 * empty list.
 */
package vn.syreno.nvr.gateway

import kotlinx.serialization.Serializable

@Serializable
data class DevicesEnvelope(
    val devices: List<EdgeDevice> = emptyList(),
)
