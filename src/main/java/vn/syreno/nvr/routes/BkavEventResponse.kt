/*
 * Serializable reply that carries an event identifier and its status text.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
data class BkavEventResponse(val event_id: String, val status: String)
