/*
 * Serializable camera profile with identifier, name, main and sub stream URLs and an online flag;
 * only the sub-stream URL is nullable.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable internal data class BoxCameraProfile(
    val camera_id: String,
    val name: String,
    val main_stream_url: String,
    val sub_stream_url: String?,
    val online: Boolean
)
