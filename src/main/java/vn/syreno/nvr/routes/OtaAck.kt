/*
 * Serializable OTA reply with a success flag, a message and a request id.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class OtaAck(
    val ok: Boolean,
    val message: String,
    val requestId: String,
)
