/*
 * Handles a GET by reading the slug path parameter and responding with whatever
 * BoxCalibrationService.get returns for it.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.BoxCalibrationService

/** GET: trả về hiệu chỉnh box theo slug. */
internal class EventsRoutingGetBoxCalibrationHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // A missing slug ends the call with a bare 400.
        val slug = call.parameters["slug"] ?: return call.respond(HttpStatusCode.BadRequest)
        call.respond(BoxCalibrationService.get(slug))
    }
}
