/*
 * Serializable item pairing an id and label with detail strings.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class PendingItem(
    val id: String,
    val label: String,
    val detail: List<String>,
)
