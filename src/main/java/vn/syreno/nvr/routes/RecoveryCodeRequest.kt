/*
 * Serializable request body carrying a single recovery code string.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryCodeRequest(val code: String)
