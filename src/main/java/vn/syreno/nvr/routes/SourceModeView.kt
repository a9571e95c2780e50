/*
 * Serializable view whose only JSON key is ai_source_mode.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class SourceModeView(val ai_source_mode: String)
