/*
 * Answers the HQ status request with whatever GatewayService.hqStatus() returns, with no checks or
 * error handling of its own.
 */
package vn.syreno.nvr.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.GatewayService

/**
 * HQ gateway status.
 */
internal class GatewayRoutingHqStatusHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.call.respond(GatewayService.hqStatus())
    }
}
