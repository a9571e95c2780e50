/*
 * Exposed mapping that records callers by IP, with first and last sighting as plain long values, a
 * hit counter starting at 0 and the last endpoint used.
 */
package vn.syreno.nvr.models

import org.jetbrains.exposed.sql.Table

// One row per source IP.
object IntegrationConnections : Table("integration_connections") {
    val ip         = varchar("ip", 64)
    val username   = varchar("username", 255).default("")
    val firstSeen  = long("first_seen")
    val lastSeen   = long("last_seen")
    val hitCount   = long("hit_count").default(0L)
    val lastEndpoint = varchar("last_endpoint", 128).default("")

    override val primaryKey = PrimaryKey(ip)
}
