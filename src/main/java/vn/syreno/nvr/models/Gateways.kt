/*
 * Exposed table mapping for gateways, keyed by a caller-supplied string id of up to 50 characters;
 * most descriptive columns are nullable, and created_at and updated_at take the database's current
 * time when an insert omits them.
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object Gateways : Table("gateways") {
    val id = varchar("id", 50)
    val name = varchar("name", 255).default("")
    val zerotierIp = varchar("zerotier_ip", 50).nullable()
    val agentPort = integer("agent_port").default(9797)
    val status = varchar("status", 20).default("discovered")
    val fieldSubnet = varchar("field_subnet", 50).nullable()
    val ztAddress = varchar("zt_address", 16).nullable()
    val installer = varchar("installer", 255).nullable()
    val location = varchar("location", 255).nullable()
    /**
     * Expiry is stored as text of up to 40 characters, not as a datetime, so readers must parse it
     * themselves.
     */
    val certExpiry = varchar("cert_expiry", 40).nullable()
    val renewFails = integer("renew_fails").default(0)
    val lastSeen = datetime("last_seen").nullable()
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)
    val updatedAt = datetime("updated_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)
}
