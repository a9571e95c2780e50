/*
 * Connection details for a camera's ONVIF endpoint; the password may be null.
 */
package vn.syreno.nvr.routes

internal data class CameraOnvifConfig(
    val ip: String,
    val onvifPort: Int,
    val username: String,
    val password: String?,
)
