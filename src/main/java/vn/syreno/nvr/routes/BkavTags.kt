package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

/**
 * Bkav `tags` object; carries an optional int `cam_id`.
 */
@Serializable
data class BkavTags(val cam_id: Int? = null)
