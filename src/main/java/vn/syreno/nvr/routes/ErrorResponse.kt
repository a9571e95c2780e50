/*
 * Serializable error body pairing a code with a readable message.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorResponse(val code: String, val message: String)
