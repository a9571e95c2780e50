package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

// ===== Request/Response DTOs =====

@Serializable
internal data class PushEventRequest(
    val username: String = "",
    val password: String = "",
    val camera_id: String = "",
    val timestamp: Long = 0,
    val ai_type: String = "",
    val objects: List<PushObject> = emptyList(),
    val event_id: String = "",
    val snapshot_base64: String? = null,
)
