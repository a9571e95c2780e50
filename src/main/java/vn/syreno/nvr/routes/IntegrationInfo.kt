/*
 * Serializable integration info; the snake_case property names become the JSON keys unchanged.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class IntegrationInfo(
    val protocol_version: String,
    val nvr_version: String,
    val max_cameras: Int,
    val rtsp_auth: Boolean,
)
