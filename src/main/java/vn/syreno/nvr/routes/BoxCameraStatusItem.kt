/*
 * Serializable per-camera status: whether the camera exists and is online.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class BoxCameraStatusItem(
    val camera_id: String,
    val exists: Boolean,
    val online: Boolean,
)
