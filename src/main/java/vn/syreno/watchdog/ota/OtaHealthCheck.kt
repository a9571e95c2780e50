package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

/**
 * Cấu hình health check cho OTA.
 *
 * - url: địa chỉ kiểm tra (mặc định rỗng).
 * - expectStatus: mã HTTP mong đợi (mặc định 200).
 * - expectJson: các cặp key->giá trị mong đợi (mặc định rỗng).
 * - timeoutSec: thời gian chờ tối đa, tính bằng giây (mặc định 180).
 */
@Serializable
data class OtaHealthCheck(
    val url: String = "",
    val expectStatus: Int = 200,
    val expectJson: Map<String, String> = emptyMap(),
    val timeoutSec: Long = 180,
)
