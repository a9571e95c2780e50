/*
 * Serves as a Ktor route handler that replies with a fixed status map for ONVIF discovery, and
 * sends an error map instead when that reply throws.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class OnvifRoutingDiscoverHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        try {
            context.call.respond(mapOf("status" to "scanning", "message" to "ONVIF discovery initiated. (Kotlin implementation pending specific library)"))
        } catch (e: Exception) {
            // The status is set before the second respond so the error map goes out as 500 rather
            // than the default 200.
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond(mapOf("error" to "Discovery failed"))
        }
    }
}
