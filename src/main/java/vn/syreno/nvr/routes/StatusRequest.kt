/*
 * Serializable request whose camera_ids defaults to an empty list when omitted.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class StatusRequest(val camera_ids: List<String> = emptyList())
