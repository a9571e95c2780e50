package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.GatewayService

/**
 * GET handler: lists the cameras adopted by the gateway named by the
 * `id` path parameter, wrapped as `{"cameras": [...]}`.
 */
internal class GatewayRoutingCamerasHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val gatewayId = call.parameters["id"]
        if (gatewayId == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "missing id"))
            return
        }
        // Always 200 once the id is present. The service result is wrapped unchanged.
        val rows = GatewayService.adoptedCameras(gatewayId)
        call.respond(mapOf("cameras" to rows))
    }
}
