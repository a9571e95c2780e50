/*
 * Serializable record of one client connection: IP, username, first and last seen times, hit count
 * and last endpoint.
 */
package vn.syreno.nvr.routes

import kotlinx.serialization.Serializable

@Serializable
internal data class ConnectionView(
    val ip: String, val username: String, val firstSeen: Long, val lastSeen: Long,
    val hitCount: Long, val lastEndpoint: String
)
