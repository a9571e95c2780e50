/*
 * Defines the Exposed cloud_config table, keyed by an integer id that defaults to 1. Inserts that
 * omit the id all target the same row, so a second such insert conflicts with the primary key.
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object CloudConfig : Table("cloud_config") {
    val id        = integer("id").default(1)
    val domain    = varchar("domain", 255).default("")
    val port      = integer("port").default(443)
    val username  = varchar("username", 255).default("")
    val passwordEncrypted = text("password_encrypted").default("")
    val serial    = varchar("serial", 20).default("")
    /**
     * A row inserted without this value starts out disabled.
     */
    val enabled   = bool("enabled").default(false)
    val updatedAt = datetime("updated_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)
}
