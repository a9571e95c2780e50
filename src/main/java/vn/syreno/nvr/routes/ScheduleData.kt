package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * Data model cho schedule JSON
 */
@Serializable
data class ScheduleData(
    val id: String? = null,
    val camera: String? = null,
    val cameraSlug: String? = null,
    val days: List<String>,
    val startTime: String,
    val endTime: String
)
