/*
 * Runs the LAN device discovery and returns its list. Any exception becomes a 500 carrying the
 * exception message, or 'Scan failed' when it has none.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** GET /api/onvif/scan: WS-Discovery scan of the LAN. */
internal class OnvifRoutingScanHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        try {
            context.call.respond(discoverOnvifDevices())
        } catch (e: Exception) {
            context.call.respond(HttpStatusCode.InternalServerError, OnvifErrorResponse(error = e.message ?: "Scan failed"))
        }
    }
}
