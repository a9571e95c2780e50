/*
 * Serializable storage summary: totals, a recording count and a per-camera Long map.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class StorageInfo(
    val total: Long,
    val free: Long,
    val used: Long,
    val total_recordings: Long,
    val cameraStats: Map<String, Long>
)
