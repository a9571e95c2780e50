/*
 * Maps the gateway management paths under /api/gateways. Most paths delegate to a handler object,
 * while listing, approve and discover call GatewayService inline and turn its null or false
 * results into HTTP errors.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import vn.syreno.nvr.services.GatewayService

/** Gateway (edge agent) endpoints; registered under auth. */
fun Route.gatewayRouting() {
    route("/api/gateways") {
        get("") {
            call.respond(GatewayService.listGateways())
        }
        get("/hq", GatewayRoutingHqStatusHandler())
        post("/scan", GatewayRoutingScanHandler())
        get("/pending", GatewayRoutingPendingHandler())
        post("/pending/{nodeId}/approve", GatewayRoutingApprovePendingHandler())
        // Paths with {id} accept any value, including strings like 'hq' or 'pending' when the
        // method has no matching literal route.
        delete("/{id}", GatewayRoutingDeleteHandler())
        post("/{id}/revoke", GatewayRoutingRevokeHandler())
        get("/{id}/cameras", GatewayRoutingCamerasHandler())
        delete("/{id}/cameras/{slug}", GatewayRoutingRemoveCameraHandler())
        post("/{id}/approve") {
            // A missing id parameter answers 400 without reaching the service.
            val id = call.parameters["id"] ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "missing id"))
            // A false result is reported as an unknown gateway with 404.
            if (GatewayService.approve(id)) {
                call.respond(mapOf("success" to true))
            } else {
                call.respond(HttpStatusCode.NotFound, mapOf("error" to "gateway not found"))
            }
        }
        post("/{id}/discover") {
            val id = call.parameters["id"] ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "missing id"))
            val devices = GatewayService.discover(id)
            // A null result means the agent could not be reached and maps to 502. An empty list is
            // still a 200 with no devices.
            if (devices == null) {
                call.respond(HttpStatusCode.BadGateway, mapOf("error" to "agent unreachable"))
            } else {
                call.respond(mapOf("devices" to devices))
            }
        }
        get("/{id}/adoptable", GatewayRoutingAdoptableHandler())
        post("/{id}/adopt", GatewayRoutingAdoptHandler())
    }
}
