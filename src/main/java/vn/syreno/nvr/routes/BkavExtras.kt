package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * Bkav-specific extensions carried in the `extras` object:
 *   extras.cam_id  — optional int
 *   extras.objects — array of [BkavObject], empty when absent
 */
@Serializable
data class BkavExtras(val cam_id: Int? = null, val objects: List<BkavObject> = emptyList())
