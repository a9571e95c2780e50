/*
 * Defines the events table that EventLogger records go into; the table's Long primary key comes
 * from LongIdTable.
 */
package vn.syreno.watchdog.modules

import org.jetbrains.exposed.dao.id.LongIdTable
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.javatime.datetime
import java.time.LocalDateTime

/**
 * Database schema using Exposed ORM.
 */
object Events : LongIdTable("events") {
    val type: Column<String> = varchar("type", 64)
    val message: Column<String> = varchar("message", 512)
    /**
     * Nullable, unlike the other text columns, so events with no extra details store null.
     */
    val details: Column<String?> = text("details").nullable()
    val timestamp: Column<LocalDateTime> = datetime("timestamp")
    val severity: Column<String> = varchar("severity", 16)
    /**
     * Starts false on insert; the resolveEvent call in NetworkMonitor is made once the condition
     * has cleared.
     */
    val resolved: Column<Boolean> = bool("resolved").default(false)
}
