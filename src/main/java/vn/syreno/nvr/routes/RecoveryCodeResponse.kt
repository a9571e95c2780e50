/*
 * Serializable result reporting success, with an optional recovery code or error message.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their null defaults.
 */
@Serializable
data class RecoveryCodeResponse(
    val success: Boolean,
    val recoveryCode: String? = null,
    val error: String? = null
)
