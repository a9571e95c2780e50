/*
 * Serializable integration settings view that shows whether a password is set and its length, but
 * not the password itself.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable internal data class IntegrationSettingsView(
    val enabled: Boolean,
    val username: String,
    val hasPassword: Boolean,
    val passwordLen: Int,
    val box_ip: String,
    val box_port: Int,
)
