/*
 * Exposed mapping of schedule entries keyed by a string id; camera_slug is indexed for lookups by
 * camera.
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

// Per-camera schedules.
object Schedules : Table("schedules") {
    val id          = varchar("id", 255)
    val cameraSlug  = varchar("camera_slug", 255).index()
    val days        = text("days")
    /**
     * Start and end times are free text of up to 10 characters, and the table enforces no format
     * or order.
     */
    val startTime   = varchar("start_time", 10)
    val endTime     = varchar("end_time", 10)
    val createdAt   = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)
}
