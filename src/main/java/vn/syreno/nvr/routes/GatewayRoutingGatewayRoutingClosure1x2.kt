package vn.syreno.nvr.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.GatewayService

/**
 * HQ gateway status.
 */
internal class GatewayRoutingGatewayRoutingClosure1x2 : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.call.respond(GatewayService.hqStatus())
    }
}
