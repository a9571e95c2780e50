/*
 * Serializable upload outcome: a success flag, the file name, its byte size and a SHA-256 digest
 * string.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class OtaUploadResult(
    val ok: Boolean,
    val filename: String,
    val size: Long,
    val sha256: String,
)
