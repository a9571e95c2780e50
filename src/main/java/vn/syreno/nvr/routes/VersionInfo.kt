/*
 * Serializable version report with uptime; model has a default value, so it may be omitted.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(
    val version: String,
    val uptime: Long,
    val deployVersion: String,
    val model: String = ""
)
