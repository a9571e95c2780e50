/*
 * Serializable update payload for integration settings; omitted fields take defaults, and only the
 * password defaults to null.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable internal data class IntegrationSettingsUpdate(
    val enabled: Boolean = false,
    val username: String = "",
    val password: String? = null,
    val box_ip: String = "",
    val box_port: Int = 8088,
)
