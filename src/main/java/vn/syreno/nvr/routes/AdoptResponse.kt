/*
 * Kotlinx-serializable reply carrying a success flag, slug, channel id and a restart flag.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class AdoptResponse(
    val success: Boolean,
    val slug: String,
    val channelId: String,
    val frigateRestarted: Boolean
)
