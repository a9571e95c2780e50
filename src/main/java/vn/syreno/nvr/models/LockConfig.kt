/*
 * Exposed mapping for one lock record: a required hash, optional gmail and recovery hashes, and
 * recovery creation and use times as nullable long values.
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

// Single-row lock config.
object LockConfig : Table("lock_config") {
    /**
     * Id defaults to 1, so inserts that omit it all share one primary key.
     */
    val id              = integer("id").default(1)
    val hash            = text("hash")
    val gmailHash       = text("gmail_hash").nullable()
    val recoveryHash    = text("recovery_hash").nullable()
    val recoveryCreatedAt = long("recovery_created_at").nullable()
    val recoveryUsedAt    = long("recovery_used_at").nullable()
    val updatedAt       = datetime("updated_at").defaultExpression(CurrentDateTime)
    override val primaryKey = PrimaryKey(id)
}
