/*
 * Removes one camera from one gateway: reads the "id" and "slug" path parameters, asks
 * GatewayService to remove it, and answers 400, 404 or the removal result.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.GatewayService

/**
 * Delete one camera from one gateway.
 */
internal class GatewayRoutingRemoveCameraHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter ends the handler early with 400, before the service is called.
            val gatewayId = call.parameters["id"] ?: return call.respond(HttpStatusCode.BadRequest, mapOf("error" to "missing id"))
            val cameraId = call.parameters["slug"] ?: return call.respond(HttpStatusCode.BadRequest, mapOf("error" to "missing slug"))
            // A null result is answered with 404.
            val result = GatewayService.removeCamera(gatewayId, cameraId)
                ?: return call.respond(HttpStatusCode.NotFound, mapOf("error" to "camera not found on this gateway"))
            // Copies both counts from the service result into the response.
            call.respond(DeleteGatewayResponse(result.deleted, result.camerasRemoved))
        }
    }
}
