package vn.syreno.nvr.routes

private data class CameraOnvifConfig(
    val ip: String,
    val onvifPort: Int,
    val username: String,
    val password: String?,
)
