/*
 * Maps settings onto an Exposed table whose 64-character key is the primary key, so each key has
 * at most one row.
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

/**
 * Generic key-value settings store. One row per setting.
 */
object AppSettings : Table("app_settings") {
    val key       = varchar("key", 64)
    val value     = text("value").default("")
    /**
     * This is filled by the database only on insert, so an update must set it explicitly.
     */
    val updatedAt = datetime("updated_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(key)
}
