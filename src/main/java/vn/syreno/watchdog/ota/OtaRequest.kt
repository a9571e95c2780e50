package vn.syreno.watchdog.ota

import kotlinx.serialization.Serializable

/**
 * A local OTA trigger record. Every field is optional and defaults to empty.
 */
@Serializable
data class OtaRequest(
    val requestId: String = "",
    val action: String = "",
    val trigger: String = "",
    val requestedAt: String = "",
    val file: String = "",
)
