package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/** Statistics for a single camera */
@Serializable
data class CameraStats(
    val isOnline: Boolean,
    val fps: Double
)
