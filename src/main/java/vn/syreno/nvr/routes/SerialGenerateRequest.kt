/*
 * Serializable request body holding one prototype string.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class SerialGenerateRequest(
    val prototype: String,
)
