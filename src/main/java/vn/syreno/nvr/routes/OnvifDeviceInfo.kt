/*
 * Holds a device's manufacturer, model and stream URL; the profile token and second stream URL are
 * optional.
 */
package vn.syreno.nvr.routes

data class OnvifDeviceInfo(
    val manufacturer: String,
    val model: String,
    val rtspUrl: String,
    val profileToken: String = "",
    val subRtspUrl: String? = null
)
