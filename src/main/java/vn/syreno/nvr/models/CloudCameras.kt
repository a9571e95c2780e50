/*
 * Defines the Exposed cloud_cameras table, one row per channel keyed by channelId. Every column
 * except subRtspUrl and macAddress is non-null with a default, so a row needs only a channelId and
 * any omitted text becomes an empty string.
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table

object CloudCameras : Table("cloud_cameras") {
    val channelId  = varchar("channel_id", 50)
    val name       = varchar("name", 255).default("")
    val ip         = varchar("ip", 100).default("")
    val port       = integer("port").default(80)
    val username   = varchar("username", 255).default("")
    val password   = varchar("password", 255).default("")
    val mainToken  = varchar("main_token", 255).default("")
    val subToken   = varchar("sub_token", 255).default("")
    val rtspUrl    = text("rtsp_url").default("")
    /**
     * Unlike rtspUrl, this column is nullable, so a missing substream is stored as null rather
     * than as an empty string.
     */
    val subRtspUrl = text("sub_rtsp_url").nullable()
    val macAddress = varchar("mac_address", 50).nullable()
    val hasPtz     = bool("has_ptz").default(false)
    override val primaryKey = PrimaryKey(channelId)
}
