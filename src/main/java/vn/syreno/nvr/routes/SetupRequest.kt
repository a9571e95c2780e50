/*
 * Serializable request body holding a single pattern string.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class SetupRequest(val pattern: String)
