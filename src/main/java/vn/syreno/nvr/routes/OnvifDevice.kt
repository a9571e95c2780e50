/*
 * Serializable record of one device: id, name, IP, free-text status and whether it has been added.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class OnvifDevice(
    val id: String,
    val name: String,
    val ip: String,
    val status: String,
    val isAdded: Boolean
)
