/*
 * Handles a PUT that stores a box calibration: reads the slug, parses the body as BoxCalibration,
 * saves both via BoxCalibrationService.set and echoes the parsed body back.
 */
package vn.syreno.nvr.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import vn.syreno.nvr.services.BoxCalibrationService

/** PUT: lưu hiệu chỉnh box theo slug. */
internal class EventsRoutingPutBoxCalibrationHandler : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val slug = call.parameters["slug"] ?: return call.respond(HttpStatusCode.BadRequest)
        val body = try {
            call.receive<BoxCalibrationService.BoxCalibration>()
        } catch (e: Exception) {
            // Any parse failure sets 400 first, so the error body is not sent with a success
            // status.
            call.response.status(HttpStatusCode.BadRequest)
            return call.respond(PushErrorResponse("BAD_REQUEST", "Yêu cầu không hợp lệ."))
        }
        BoxCalibrationService.set(slug, body)
        call.respond(body)
    }
}
