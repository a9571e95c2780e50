/*
 * Serializable session principal holding an id and issue time, defaulting to 0.
 */
package vn.syreno.nvr.plugins

import io.ktor.server.auth.Principal
import kotlinx.serialization.Serializable

@Serializable
data class UserSession(
    val id: String,
    val issuedAt: Long = 0L
) : Principal
