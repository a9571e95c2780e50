/*
 * Declares the Exposed table ai_events, one row per detection event, keyed by a string id that
 * every insert must supply. The camera slug and start time columns are indexed for lookups, and
 * most descriptive fields are nullable, so partial events can be stored.
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object AIEvents : Table("ai_events") {
    val id              = varchar("id", 255)
    val cameraSlug      = varchar("camera_slug", 255).index()
    val label           = varchar("label", 100)
    val aiType          = varchar("ai_type", 50).nullable()
    val objectType      = varchar("object_type", 50).nullable()
    val extra           = varchar("extra", 200).nullable()
    val score           = double("score").nullable()
    /**
     * The four box columns are independent nullables, and the schema does not require them to be
     * all set or all null.
     */
    val boxX            = double("box_x").nullable()
    val boxY            = double("box_y").nullable()
    val boxW            = double("box_w").nullable()
    val boxH            = double("box_h").nullable()
    val snapshotPath    = text("snapshot_path").nullable()
    /**
     * This is a plain long rather than a datetime like createdAt, and the schema does not fix its
     * unit.
     */
    val startTime       = long("start_time").index()
    val endTime         = long("end_time").nullable()
    val createdAt       = datetime("created_at").defaultExpression(CurrentDateTime)

    /**
     * Rows inserted without a source get the literal "frigate", and values are capped at 20
     * characters.
     */
    val eventSource     = varchar("source", 20).default("frigate")
    val clipPath        = text("clip_path").nullable()
    val clipStatus      = varchar("clip_status", 20).nullable()

    override val primaryKey = PrimaryKey(id)
}
