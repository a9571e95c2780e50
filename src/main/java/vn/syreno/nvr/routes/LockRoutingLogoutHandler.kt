/*
 * Logs the caller out of the lock screen by clearing the UserSession from the call's sessions and
 * replying with LockResponse(true), without checking whether a session existed.
 */
package vn.syreno.nvr.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.sessions.clear
import io.ktor.server.sessions.sessions
import vn.syreno.nvr.plugins.UserSession

internal class LockRoutingLogoutHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        call.sessions.clear<UserSession>()
        call.respond(LockResponse(true))
    }
}
