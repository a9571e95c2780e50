/*
 * A kotlinx-serializable result that pairs a success flag with a string code.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class SeedRecoveryResponse(val success: Boolean, val code: String)
