/*
 * Serializable request body carrying one pattern string for kotlinx.serialization.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable data class PatternConfirmRequest(val pattern: String)
