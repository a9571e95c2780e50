/*
 * Holds one camera's connection details and PTZ settings for serialization.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * ip has no default, so decoding requires it present, even as null.
 */
@Serializable
data class CameraStatus(
    val id: String,
    val name: String,
    val rtsp: String,
    val ip: String?,
    val manufacturer: String,
    val model: String,
    val onvifPort: Int = 80,
    val ptzEnabled: Boolean = false,
    val ptzMode: String? = null
)
