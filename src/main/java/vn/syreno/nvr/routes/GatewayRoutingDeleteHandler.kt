package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.GatewayService

/**
 * DELETE handler: removes the gateway named by the `id` path parameter.
 *
 * 400 when the id is missing, 404 when the service finds no such gateway.
 */
internal class GatewayRoutingDeleteHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val gatewayId = call.parameters["id"]
        if (gatewayId == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "missing id"))
            return
        }
        // Null means no such gateway. Otherwise the reply reports the deletion and how many
        // cameras were removed with it.
        val result = GatewayService.deleteGateway(gatewayId)
        if (result != null) {
            call.respond(
                DeleteGatewayResponse(
                    deleted = result.deleted,
                    camerasRemoved = result.camerasRemoved,
                ),
            )
        } else {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(mapOf("error" to "gateway not found"))
        }
    }
}
