/*
 * Approves one pending overlay member named by the nodeId parameter. It uses the Nebula path when
 * Nebula is configured and the controller path otherwise, then turns the boolean result into a
 * success body or a 502 error.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import vn.syreno.nvr.services.GatewayService

/** Approves a pending member through Nebula when configured, otherwise through the controller. */
internal class GatewayRoutingApprovePendingHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val id = context.call.parameters["nodeId"]
        // A missing nodeId gets a 400 before any gateway call is made.
        if (id == null) {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(mapOf("error" to "missing id"))
            return
        }
        // Nebula takes priority whenever it is configured, and the controller is used in every
        // other case.
        val ok = if (GatewayService.nebulaConfigured()) {
            GatewayService.approveNebula(id)
        } else {
            GatewayService.authorizeMember(id)
        }
        if (ok) {
            context.call.respond(mapOf("success" to true))
        } else {
            // A false result from either path is reported as 502 Bad Gateway with one shared error
            // message.
            context.call.response.status(HttpStatusCode.BadGateway)
            context.call.respond(mapOf("error" to "authorize/sign failed"))
        }
    }
}
