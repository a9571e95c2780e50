package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

/**
 * Nguồn image dự phòng. UNSET/trống → mặc định `tarball`.
 */
@Serializable
data class OtaImageFallback(
    val source: String = "tarball",
    val url: String = "",
    val sha256: String = ""
)
