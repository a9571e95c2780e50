package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

/**
 * State of the OTA agent. `state` defaults to IDLE.
 */
@Serializable
data class OtaStatus(
    val state: String = "IDLE",
    val version: String = "",
    val progress: Int = 0,
    val message: String = "",
    val requestId: String = "",
    val trigger: String = "",
    val updatedAt: String = "",
    val startedAt: String = "",
    val errorCode: String = "",
    val log: List<String> = emptyList(),
) {
    companion object {
        /** Cap on the number of `log` entries. */
        const val LOG_LIMIT = 200
    }
}
