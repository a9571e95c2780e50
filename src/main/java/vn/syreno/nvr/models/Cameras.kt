/*
 * Defines the Exposed cameras table, one row per camera keyed by slug, holding connection details,
 * stream URLs, PTZ flags, gateway routing and AI settings. Every other column is nullable or has a
 * default, so an insert needs only slug and displayName.
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object Cameras : Table("cameras") {
    val slug              = varchar("slug", 255)
    val displayName       = varchar("display_name", 255)
    val ip                = varchar("ip", 50).nullable()
    val manufacturer      = varchar("manufacturer", 100).default("Unknown")
    val model             = varchar("model", 100).default("Unknown")
    val onvifPort         = integer("onvif_port").default(80)
    /**
     * ptzEnabled and hasPtz are separate flags that both default to false, and the schema does not
     * keep them in step.
     */
    val ptzEnabled        = bool("ptz_enabled").default(false)
    val createdAt         = datetime("created_at").defaultExpression(CurrentDateTime)
    /**
     * The default applies only on insert, so updates must set this column themselves to change it.
     */
    val updatedAt         = datetime("updated_at").defaultExpression(CurrentDateTime)
    val channelId         = varchar("channel_id", 50).nullable()
    val username          = varchar("username", 255).nullable()
    val passwordEncrypted = text("password_encrypted").nullable()
    val mainToken         = varchar("main_token", 255).default("")
    val subToken          = varchar("sub_token", 255).default("")
    val rtspUrl           = text("rtsp_url").default("")
    val subRtspUrl        = text("sub_rtsp_url").nullable()
    /**
     * The default "auto" must fit in 10 characters, and so must any other value.
     */
    val streamTransport    = varchar("stream_transport", 10).default("auto")
    val macAddress         = varchar("mac_address", 50).nullable()
    val hasPtz             = bool("has_ptz").default(false)
    val ptzMode            = varchar("ptz_mode", 20).nullable()
    val gatewayId         = varchar("gateway_id", 50).nullable().index()
    val localIp           = varchar("local_ip", 50).nullable()
    val assignedRtspPort  = integer("assigned_rtsp_port").nullable()
    /**
     * The default "unset" fits the 10-character limit.
     */
    val aiIntent          = varchar("ai_intent", 10).default("unset")
    val aiDefaultZone     = bool("ai_default_zone").default(false)

    override val primaryKey = PrimaryKey(slug)

    init {
        // In most SQL databases NULLs do not conflict in a unique index, so many cameras can lack
        // a channelId, but no two can share one.
        uniqueIndex("cameras_channel_id_uq", channelId)
    }
}
