/*
 * Serializable device record where only ip is required.
 */
package vn.syreno.nvr.gateway

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input.
 */
@Serializable
data class EdgeDevice(
    val ip: String,
    val name: String = "",
    val hardware: String = "",
    val xaddrs: List<String> = emptyList(),
)
