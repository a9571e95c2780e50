/*
 * Serializable response body carrying a deletion flag and a removed-camera count.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteGatewayResponse(val deleted: Boolean, val camerasRemoved: Int)
