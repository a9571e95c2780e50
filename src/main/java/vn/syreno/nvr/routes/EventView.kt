/*
 * Holds one event as a flat record that kotlinx.serialization can encode, with camera, label, box,
 * score, times and clip or snapshot details.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * Property names serve unchanged as serialized keys; no property has a default, so each must be
 * given, even nullable ones.
 */
@Serializable
internal data class EventView(
    val id: String,
    val camera: String,
    val camera_name: String,
    val label: String,
    val ai_type: String?,
    val object_type: String?,
    val extra: String?,
    val box_x: Double?,
    val box_y: Double?,
    val box_w: Double?,
    val box_h: Double?,
    val score: Double?,
    val start_time: Long,
    val end_time: Long?,
    val source: String,
    val clip_status: String?,
    val has_clip: Boolean,
    val has_snapshot: Boolean,
    val clip_url: String?,
    val snapshot_url: String?,
)
