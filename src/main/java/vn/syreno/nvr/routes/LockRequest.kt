/*
 * Serializable request body that carries one pattern string for a lock route.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class LockRequest(
    val pattern: String
)
