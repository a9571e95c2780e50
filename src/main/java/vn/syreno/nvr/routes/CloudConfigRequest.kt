/*
 * Serializable data class carrying a cloud endpoint, credentials, a serial and an enabled flag.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * No field has a default, so kotlinx.serialization rejects input missing any of them.
 */
@Serializable
data class CloudConfigRequest(
    val domain: String,
    val port: Int,
    val username: String,
    val password: String,
    val serial: String,
    val enabled: Boolean,
)
