package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

/** Lệnh hook chạy trước/sau khi host script đổi container (rỗng = không chạy). */
@Serializable
data class OtaHooks(
    val preApply: String = "",
    val postApply: String = "",
)
