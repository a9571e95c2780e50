/*
 * Serializable request body pairing a reset token with a pattern.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable
data class ResetCompleteRequest(val resetToken: String, val pattern: String)
