/*
 * Serializable wrapper for a list of EdgeCamera entries; a missing "cameras" key decodes as an
 * empty list.
 */
package vn.syreno.nvr.gateway

import kotlinx.serialization.Serializable

@Serializable
data class CamerasEnvelope(
    val cameras: List<EdgeCamera> = emptyList(),
)
