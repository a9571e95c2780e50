/*
 * Serializable request body of credentials and already added camera ids, all defaulting to empty
 * when absent.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class ProfileRequest(
    val username: String = "",
    val password: String = "",
    val already_added_camera_ids: List<String> = emptyList()
)
