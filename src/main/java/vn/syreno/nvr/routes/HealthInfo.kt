/*
 * Serializable health reply made of status, database, version and deploy strings, where msg is
 * optional and defaults to null.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class HealthInfo(
    val status: String,
    val db: String,
    val version: String,
    val deployVersion: String,
    val msg: String? = null,
)
