/*
 * Exposed mapping for the integration on/off flag, the username, the stored password hash with its
 * length, and a target box address and port (8088 by default).
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

// Single-row table holding the configured integration credentials.
object IntegrationSettings : Table("integration_settings") {
    /**
     * Because the key defaults to 1, every insert that omits id targets the same row, and a second
     * such insert conflicts on the primary key.
     */
    val id           = integer("id").default(1)
    val enabled      = bool("enabled").default(false)
    val username     = varchar("username", 255).default("")
    val passwordHash = text("password_hash").default("")
    val passwordLen  = integer("password_len").default(0)
    val boxIp        = varchar("box_ip", 128).default("")
    val boxPort      = integer("box_port").default(8088)
    val updatedAt    = datetime("updated_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)
}
