package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
private data class DeleteGatewayResponse(val success: Boolean, val camerasRemoved: Int)
