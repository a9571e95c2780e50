/*
 * Serializable pair of event id and status; the event_id property name becomes the JSON key.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class PushEventResponse(val event_id: String, val status: String)
