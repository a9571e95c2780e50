package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
private data class BoxCameraStatusItem(
    val camera_id: String,
    val exists: Boolean,
    val online: Boolean,
)
