/*
 * Serializable OTA error body; detail is optional and defaults to null.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class OtaError(
    val error: String,
    val detail: String? = null,
)
