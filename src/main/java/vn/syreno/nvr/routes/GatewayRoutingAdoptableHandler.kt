/*
 * Looks up adoptable cameras for the call's id parameter through GatewayService and responds with
 * them or an error map.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.GatewayService

internal class GatewayRoutingAdoptableHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val id = call.parameters["id"]
        // A missing id answers 400 and returns before the service is called.
        if (id == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("error" to "missing id"))
            return
        }
        val cams = GatewayService.adoptableCameras(id)
        // A null result is reported as an unreachable agent (502); any non-null result, even
        // empty, is sent under "cameras".
        if (cams == null) {
            call.response.status(HttpStatusCode.BadGateway)
            call.respond(mapOf("error" to "agent unreachable"))
        } else {
            call.respond(mapOf("cameras" to cams))
        }
    }
}
